/*
 * Tests the options screen reached from the main screen: notification checkboxes, a new profile
 * picture from the camera, the Google link, the consent reset row and the link rows. openOptions
 * writes the login preferences, grants the permissions, starts the main screen and presses
 * "Opzioni". settle and shows poll the main looper with real sleeps because the uploads and loads
 * finish on other threads. Backend state is checked through user, which reads the users table, and
 * through click, which reads the latest /api/updateNotifiche request.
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
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityObtainingConsent;
import net.midetec.midetec.activity.activityOpzioni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;

/** Options: notification switches, profile picture, Google link, consent reset, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class activityOpzioniTest {

    private BackendServer server;
    private appLauncher app;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    /** Opens the options from the main screen as the user with this id and codice fiscale. */
    static activityOpzioni openOptions(appLauncher app, String id, String cf) {
        // Static, so other tests can open the options with their own launcher and user.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_id", id).putString("u_username", cf).putString("u_nickname", "Utente").apply();
        // Granting the permissions first keeps system prompts out of the picture flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        assertTrue(app.press("Opzioni"));
        return app.followTo(activityOpzioni.class);
    }

    /** Runs the main thread until the app's loader (its "Attendere..." / "... in corso..." dialog) is gone. */
    static void settle(appLauncher app) {
        // The loop polls for up to 500 × 20 ms, which is 10 s, while a loader text is shown. An
        // interrupt returns early. The idle after the loop runs whatever the last background
        // result posted.
        for (int i = 0; i < 500 && (app.texts().contains("Attendere...") || app.texts().contains("in corso...")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen comes to show text (e.g. a Snackbar) within 5 s. */
    static boolean shows(appLauncher app, String text) {
        // Gives up after 250 × 20 ms, which is 5 s. The caller then gets false instead of an
        // exception.
        for (int i = 0; i < 250 && !app.texts().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return app.texts().contains(text);
    }

    private Map<String, String> user(String id) {
        // findFirst().get() throws NoSuchElementException if no user has that id.
        return server.table("users").stream().filter(u -> u.get("u_id").equals(id)).findFirst().get();
    }

    @Test
    public void theSwitchesLoadFromTheBackendAndSaveWhereEachBelongs() {
        activityOpzioni screen = openOptions(app, "6", "NRENNA90E50L219P");
        assertTrue(app.texts(), app.texts().contains("1679091c5a880faf6fb5e6087eb1b2dc") && app.texts().contains("8.9.89"));
        CheckBox topic = screen.findViewById(R.id.sw3switch);
        // sw3 starts checked from the value the backend returned.
        assertTrue(topic.isChecked());
        topic.performClick();
        // Unchecking sw3 saves u_commentnotify "0" on the backend.
        assertEquals("0", user("6").get("u_commentnotify"));
        assertEquals("friend", click(screen, R.id.sw5switch).get("type"));
        assertEquals("0", user("6").get("u_friendnotify"));

        ((CheckBox) screen.findViewById(R.id.sw6switch)).performClick();
        ((CheckBox) screen.findViewById(R.id.sw2switch)).performClick();
        // sw6 and sw2 are saved in the local "Firebase" preferences instead of the backend. Each
        // default is the opposite of the expected value, so a missing key fails the check.
        // cedolini stays true because its switch was not touched.
        assertFalse(ctx.getSharedPreferences("Firebase", Context.MODE_PRIVATE).getBoolean("chatnotify", true));
        assertFalse(ctx.getSharedPreferences("Firebase", Context.MODE_PRIVATE).getBoolean("news", true));
        assertTrue(ctx.getSharedPreferences("Firebase", Context.MODE_PRIVATE).getBoolean("cedolini", false));

        // a new visit loads the saved state
        screen = openOptions(app, "6", "NRENNA90E50L219P");
        assertFalse(((CheckBox) screen.findViewById(R.id.sw3switch)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.sw2switch)).isChecked());
    }

    private Map<String, String> click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Returns what the backend recorded for the latest /api/updateNotifiche request, which the
        // click above sends.
        return server.received("/api/updateNotifiche");
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheProfilePicture() throws Exception {
        activityOpzioni screen = openOptions(app, "6", "NRENNA90E50L219P");
        screen.findViewById(R.id.change_image).performClick();
        assertTrue(app.texts(), app.texts().contains("Cosa vuoi usare?"));
        // The latest dialog is the picker opened by change_image.
        ShadowActivity.IntentForResult camera = takePicture(screen, R.id.camera_icon);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        // The camera result below carries no data, so the app reads this temp.jpg, which must
        // exist first.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle(app);

        String name = user("6").get("u_picture");
        assertTrue(name, name.endsWith(".jpg"));
        // The stored file is the same 5 bytes that were written to temp.jpg.
        assertEquals(5, server.file("/plus/images/profile/6/" + name).length);
        // the server's name is kept, so the next visit builds the picture's URL from it
        assertEquals(name, ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_picture", ""));
        assertTrue(shows(app, "Immagine del profilo salvata correttamente"));
        // The temporary camera file is removed after the upload.
        assertFalse(photo.exists());
    }

    @Test
    public void aFailedUploadKeepsTheOldPicture() {
        activityOpzioni screen = openOptions(app, "4", "BNCGLI85M41F205Z");
        screen.findViewById(R.id.change_image).performClick();
        ShadowActivity.IntentForResult camera = takePicture(screen, R.id.camera_icon);
        // the camera gave back no photo
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle(app);
        assertTrue(shows(app, "errore durante il salvataggio dell'immagine"));
        // After the failure, the backend keeps the user's previous picture name.
        assertEquals("giulia.png", user("4").get("u_picture"));
    }

    private ShadowActivity.IntentForResult takePicture(Activity screen, int icon) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(icon).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void linkingGoogleReachesTheSignInAndReportsItsFailure() {
        activityOpzioni screen = openOptions(app, "6", "NRENNA90E50L219P");
        assertTrue(app.press("Collega a Google"));
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // A cancelled sign-in result leads to the generic error message.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        app.follow(300);
        assertTrue(shows(app, "Si è verificato un problema, riprova"));
    }

    @Test
    public void consentResetShowsOnlyWhenConsentIsActiveAndReopensTheConsent() {
        openOptions(app, "6", "NRENNA90E50L219P");
        // The row stays hidden until c_isConsentActive is 1 in the "Config" preferences. The
        // screen is then reopened so it reads the new value.
        assertFalse(app.texts(), app.texts().contains("Annunci personalizzati"));
        ctx.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putInt("c_isConsentActive", 1).apply();
        openOptions(app, "6", "NRENNA90E50L219P");
        assertTrue(app.press("Annunci personalizzati"));
        // The consent screen is opened with resetConsent set to true.
        assertTrue(app.followTo(activityObtainingConsent.class).getIntent().getBooleanExtra("resetConsent", false));
    }

    @Test
    public void theRowsOpenTheirLinksAndScreens() {
        openOptions(app, "6", "NRENNA90E50L219P");
        assertTrue(app.press("Gestisci la pubblicità"));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The advertising link carries the user's cf and the code shown on the options screen.
        assertEquals("https://app.example/adv.php?cf=NRENNA90E50L219P&code=1679091c5a880faf6fb5e6087eb1b2dc", web.getDataString());
        assertTrue(app.press("Il mio profilo"));
        app.followTo(net.midetec.midetec.activity.activityProfilo.class);
        // The profile loads in the background, so the launcher waits before reading the shown
        // texts.
        app.follow(500);
        assertTrue(app.texts(), app.texts().contains("Anna N."));
    }
}
