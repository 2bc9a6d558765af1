/*
 * Tests the picture viewer, opened from the main screen through link.openPicture, against images
 * served by the test backend. Saving downloads in the background, so started keeps idling the main
 * looper until the viewer launches its view chooser. shareShown rebuilds the options menu to read
 * whether the share item is visible. One test saves a known image and then shares it; the other
 * asks for an image the backend does not have.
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

import net.midetec.midetec.activity.activityImmagine;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.function.link;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import backend.BackendServer;

/** The image viewer: save downloads the picture into the user's Pictures folder, then share appears. */
@RunWith(RobolectricTestRunner.class)
public class activityImmagineTest {

    private static final String CF = "RSSMRA80A01H501U";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() {
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
        // The saved file goes into a Pictures subfolder named by this username.
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("u_username", CF).apply();
    }

    private activityImmagine openPicture(String url) {
        activityMain main = (activityMain) app.start(new Intent(ctx, activityMain.class));
        link.openPicture(main, main, url);
        return app.followTo(activityImmagine.class);
    }

    private boolean shareShown(activityImmagine viewer) {
        // The menu is rebuilt so the share item's visibility reflects the state after a save, not
        // when the menu was first made.
        viewer.invalidateOptionsMenu();
        return shadowOf(viewer).getOptionsMenu().findItem(R.id.shareMain).isVisible();
    }

    /** The next intent the app starts, once the download in the background is done. */
    private Intent started() throws InterruptedException {
        // Up to 100 rounds of idling plus a 30 ms sleep, about 3 seconds in all, give the download
        // time to finish; null means nothing was started in that window.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(30);
        }
        return null;
    }

    @Test
    public void savingThePictureKeepsItInPicturesAndOffersToShareIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activityImmagine viewer = openPicture("http://files.example/plus/images/news/n1.png");
        // Share stays hidden until a save has succeeded.
        assertFalse(shareShown(viewer));
        shadowOf(viewer).clickMenuItem(R.id.save);
        Intent chooser = started();
        File saved = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + CF), "n1.png");
        // The saved file has the same byte length as the backend's copy, so the whole image was
        // written.
        assertEquals(server.file("/plus/images/news/n1.png").length, saved.length());
        // Once saved, the viewer opens a chooser that wraps a view intent for the picture.
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(shareShown(viewer));
        shadowOf(viewer).clickMenuItem(R.id.shareMain);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream points at the saved n1.png.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("n1.png"));
    }

    @Test
    public void aPictureTheServerDoesNotHaveIsReportedAndNotSaved() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The backend has no such file, so the download fails.
        activityImmagine viewer = openPicture("http://files.example/plus/images/news/n9.png");
        shadowOf(viewer).clickMenuItem(R.id.save);
        activityOpzioniTest.settle(app);
        assertTrue(app.texts(), app.texts().contains("Si è verificato un errore durante il download"));
        // A failed save leaves share hidden.
        assertFalse(shareShown(viewer));
    }
}
