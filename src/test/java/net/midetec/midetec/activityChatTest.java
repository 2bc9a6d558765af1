package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsExchange;


import net.midetec.midetec.activity.activityChatChats;
import net.midetec.midetec.activity.activityChatFriends;
import net.midetec.midetec.activity.activityChatMessages;
import net.midetec.midetec.activity.activityChatRequests;
import net.midetec.midetec.activity.activityChatSearch;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityProfilo;
import net.midetec.midetec.service.serviceJsoup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import backend.BackendServer;

/** The chat area from the main screen: conversations, friends, requests, user search and messages, between seeded users. */
@RunWith(RobolectricTestRunner.class)
public class activityChatTest {

    private appLauncher app;
    private BackendServer server;
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = testBackend.get();
        server.reset();
        app = new appLauncher();
        app.print = false;
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        login("3", "RSSMRA80A01H501U", "Mario R.");
    }

    @After
    public void tearDown() {
        server.route("app.example", null);
        server.route("chat-files.example", null);
    }

    /** The calls the app makes off its main thread: held a moment, to see whether that thread waits for them. */
    private static final String OFF_MAIN = "/api/(getMessages|sendMessage|searchUsers)";
    /** Those calls (path and index) the app's main thread waited for. */
    private final Set<String> waited = ConcurrentHashMap.newKeySet();

    /** The backend's replies pass through here: reply gives the body for a path and its form, null for the stand-in's own. */
    private void answers(BiFunction<String, Map<String, String>, String> reply) {
        Thread main = Looper.getMainLooper().getThread();
        server.route("app.example", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = new HashMap<>();
            if (type.startsWith("application/x-www-form-urlencoded")) BackendServer.parseQuery(new String(body, StandardCharsets.UTF_8), form);
            String path = ex.getRequestURI().getPath();
            boolean onMain = path.matches(OFF_MAIN);
            for (int i = 0; i < 10 && onMain; i++) {
                onMain = Arrays.stream(main.getStackTrace()).anyMatch(f -> f.getClassName().endsWith(".serviceJsoup"));
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
            if (onMain) waited.add(path + " " + form.get("index"));
            String answer = reply.apply(path, form);
            if (answer == null) { // the stand-in's own reply, through another of its hosts
                HttpURLConnection c = (HttpURLConnection) new URL("http://files.example" + ex.getRequestURI()).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.getOutputStream().write(body);
                answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
    }

    private static int rows(Activity screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    private void login(String id, String cf, String nick) {
        ctx.getSharedPreferences("Login", 0).edit().putString("u_id", id).putString("u_username", cf).putString("u_nickname", nick).commit();
    }

    /** Main screen, "Chat", then the tab named (or none). */
    private <T extends Activity> T chat(String tab, Class<T> cls) {
        app.start(new Intent(ctx, activityMain.class));
        assertTrue(app.press("Chat"));
        app.followTo(activityChatChats.class);
        app.follow(500);
        if (tab != null) assertTrue(app.press(tab));
        T screen = app.followTo(cls);
        app.follow(500);
        return screen;
    }

    private void popup(String row, String item) {
        assertTrue(app.texts(), app.press(row));
        ListView list = findList(shadowOf(ctx).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) list.performItemClick(null, i, 0);
        idle();
    }

    private void longPress(String text) {
        View v = find(app.current().getWindow().getDecorView(), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        View v = app.current().findViewById(id);
        if (v == null) v = ShadowDialog.getLatestDialog().findViewById(id);
        v.performClick();
        idle();
    }

    /** Answers the picker or camera the screen started, as the system would. */
    private void answer(int icon, Intent data) {
        click(R.id.attach);
        click(icon);
        ShadowActivity screen = shadowOf(app.current());
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        app.follow(300);
    }

    private Map<String, String> lastMessage() {
        List<Map<String, String>> all = server.table("messages");
        return all.get(all.size() - 1);
    }

    private File file(String name, String text) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void conversationsPageThenOneIsDeletedAndOneOpened() {
        server.setting("pageSize", "1");
        chat(null, activityChatChats.class);
        String screen = app.texts();
        assertTrue(screen, screen.contains("Anna N.") && screen.contains("Giulia B.") && screen.contains("Mi accetti tra gli amici?"));
        assertEquals("2", server.received("/api/getChats").get("index"));

        longPress("Anna N.");
        assertTrue(app.press("Si"));
        assertEquals("6", server.received("/api/deleteChat").get("to"));
        assertTrue(app.texts().contains("Chat cancellata correttamente"));
        assertFalse(app.texts().contains("Anna N."));

        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        assertTrue(app.texts(), app.texts().contains("S\u00ec, tutto ok. Grazie!"));
    }

    @Test
    public void aFriendOpensAChatAndIsRemoved() {
        chat("Amici", activityChatFriends.class);
        popup("Giulia B.", "Chatta");
        app.followTo(activityChatMessages.class);
        assertTrue(app.texts(), app.texts().contains("Ciao Mario, hai visto il cedolino di luglio?"));

        chat("Amici", activityChatFriends.class);
        popup("Giulia B.", "Togli dagli amici");
        assertTrue(app.press("Si"));
        assertTrue(app.texts(), app.texts().contains("Amicizia cancellata correttamente"));
        assertTrue(app.texts().contains("Ancora non hai amici"));
        assertTrue(server.table("friends").stream().noneMatch(f -> f.get("f_one").equals("3") && f.get("f_two").equals("4")));
    }

    @Test
    public void requestsAreAcceptedAndRefused() {
        chat("Richieste", activityChatRequests.class);
        assertTrue(app.texts(), app.texts().contains("Devi approvare la richiesta di Anna N."));
        popup("Anna N.", "Approva richiesta");
        assertTrue(app.texts(), app.texts().contains("Richiesta di amicizia accettata"));
        assertEquals("1", server.table("friends").get(1).get("f_status"));

        popup("Luca V.", "Cancella richiesta");
        assertTrue(app.texts(), app.texts().contains("Sei sicuro di voler cancellare la richiesta di amicizia inviata da Luca V.?"));
        assertTrue(app.press("Si"));
        assertTrue(app.texts(), app.texts().contains("Non hai richieste di amicizia"));
        assertEquals(2, server.table("friends").size());
    }

    @Test
    public void aUserFoundBySearchGetsARequestAndAfterAcceptingBothAreFriends() {
        login("4", "BNCGLI85M41F205Z", "Giulia B.");
        chat("Cerca", activityChatSearch.class);
        ((EditText) app.current().findViewById(R.id.editName)).setText("ne");
        click(R.id.buttonSearch);
        assertTrue(app.texts(), app.texts().contains("Devi inserire almeno 3 caratteri"));
        ((EditText) app.current().findViewById(R.id.editName)).setText("ne-ri!");
        click(R.id.buttonSearch);
        app.follow(300);
        assertEquals("neri", server.received("/api/searchUsers").get("src"));
        assertTrue(app.press("Anna N."));
        app.followTo(activityProfilo.class);
        app.follow(500);
        assertTrue(app.texts(), app.press("Aggiungi agli Amici"));
        assertEquals("add", server.received("/api/friendRequest").get("type"));
        chat("Richieste", activityChatRequests.class);
        assertTrue(app.texts(), app.texts().contains("Anna N. deve approvare la tua richiesta"));
        popup("Anna N.", "Cancella richiesta");
        assertTrue(app.texts(), app.texts().contains("la richiesta di amicizia che hai inviato a Anna N.?"));
        assertTrue(app.press("No"));

        login("6", "NRENNA90E50L219P", "Anna N.");
        chat("Richieste", activityChatRequests.class);
        popup("Giulia B.", "Approva richiesta");
        chat("Amici", activityChatFriends.class);
        assertTrue(app.texts(), app.texts().contains("Giulia B."));
        login("4", "BNCGLI85M41F205Z", "Giulia B.");
        chat("Amici", activityChatFriends.class);
        assertTrue(app.texts(), app.texts().contains("Anna N."));
    }

    @Test
    public void aTextAPhotoAPictureAndADocumentAreSent() throws Exception {
        chat(null, activityChatChats.class);
        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        ((EditText) app.current().findViewById(R.id.editEmojicon)).setText("Ciao Giulia \"a presto\"");
        click(R.id.sendCommentImg);
        app.follow(300);
        assertEquals("Ciao Giulia \\\"a presto\\\"", server.received("/api/sendMessage").get("msg"));
        assertTrue(app.texts(), app.texts().contains("Ciao Giulia \"a presto\""));

        File temp = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        Files.write(temp.toPath(), new byte[]{1, 2, 3});
        answer(R.id.camera_icon, null);
        assertEquals("2", lastMessage().get("m_message_type_id"));
        assertNotNull(server.file("/plus/images/chats/3/thumb_" + lastMessage().get("m_message")));
        assertFalse(temp.exists());

        answer(R.id.image_icon, new Intent().setData(Uri.fromFile(file("foto.png", "png"))));
        assertEquals("2", lastMessage().get("m_message_type_id"));

        answer(R.id.document_icon, new Intent().setData(Uri.fromFile(file("cedolino.pdf", "%PDF"))));
        assertEquals("cedolino.pdf", lastMessage().get("m_message"));
        assertEquals("%PDF", new String(server.file("/plus/images/chats/3/cedolino.pdf")));
        assertTrue(app.texts(), app.texts().contains("cedolino.pdf"));
    }

    @Test
    public void aConversationDownloadsAReceivesAPushAndIsDeleted() throws Exception {
        answerWithDocumentFromGiulia();
        // the chat's files are served over https only
        server.route("chat-files.example", ex -> {
            byte[] b = server.file(ex.getRequestURI().getPath());
            boolean tls = ex instanceof HttpsExchange;
            ex.sendResponseHeaders(tls ? 200 : 404, tls ? b.length : -1);
            if (tls) ex.getResponseBody().write(b);
            ex.close();
        });
        assertTrue(app.press("contratto.pdf"));
        assertTrue(app.press("Si"));
        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            idle();
            chooser = shadowOf(ctx).getNextStartedActivity();
            Thread.sleep(20);
        }
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF contratto", new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "RSSMRA80A01H501U/contratto.pdf").toPath())));

        // Giulia's phone sends Mario a message: the backend pushes it to his token, the system delivers it to the open chat
        serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_sendMessage),
                Map.of("uid", "4", "unick", "Giulia B.", "fid", "3", "msg", "Arrivato ora", "msgd", "2024-07-20 10:00:00"), "");
        app.follow(1000);
        assertTrue(app.texts(), app.texts().contains("Arrivato ora"));
        // it reached the chat inside the app alone, and a broadcast any app can send adds nothing to it
        assertTrue(shadowOf(ctx).getBroadcastIntents().stream().noneMatch(i -> "UpdateChatMessages".equals(i.getAction())));
        ctx.sendBroadcast(new Intent("UpdateChatMessages").putExtra("m_sender_id", "4").putExtra("m_receiver_id", "3").putExtra("m_message", "Falso").putExtra("m_message_type_id", "1"));
        app.follow(300);
        assertFalse(app.texts().contains("Falso"));

        longPress("S\u00ec, tutto ok. Grazie!");
        assertTrue(app.press("Si"));
        assertEquals("2", server.received("/api/deleteMessage").get("mid"));
        assertFalse(app.texts().contains("S\u00ec, tutto ok. Grazie!"));

        shadowOf(app.current()).clickMenuItem(R.id.deleteChat);
        idle();
        assertTrue(app.press("Si"));
        app.follow(300);
        assertTrue(app.texts(), app.texts().contains("Non ci sono messaggi da visualizzare."));
    }

    @Test
    public void theConversationASentMessageAndTheSearchWaitForTheServerOffTheMainThread() {
        answers((path, form) -> null);
        chat(null, activityChatChats.class);
        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        app.follow(500);
        ((EditText) app.current().findViewById(R.id.editEmojicon)).setText("Ci sei?");
        click(R.id.sendCommentImg);
        app.follow(500);
        assertTrue(app.texts(), app.texts().contains("Ciao Mario, hai visto il cedolino di luglio?") && app.texts().contains("Ci sei?"));

        server.setting("pageSize", "1");
        chat("Cerca", activityChatSearch.class);
        ((EditText) app.current().findViewById(R.id.editName)).setText("ian");
        click(R.id.buttonSearch);
        app.follow(500);
        assertTrue(app.texts(), app.texts().contains("Giulia B.") && app.texts().contains("Anna N."));
        assertEquals("[]", waited.toString());
    }

    @Test
    public void aNextPageThatReadsAsNothingTakesItsLoadingRowAway() {
        server.setting("pageSize", "1");
        // every next page reads "null", the friends' an error page
        answers((path, form) -> "0".equals(form.getOrDefault("index", "0")) ? null
                : "1".equals(form.get("status")) ? "<html>Errore</html>" : "null");
        assertEquals(1, rows(chat(null, activityChatChats.class), R.id.chatsList));
        assertEquals(1, rows(chat("Amici", activityChatFriends.class), R.id.friendsList));
        assertEquals(1, rows(chat("Richieste", activityChatRequests.class), R.id.requestsList));
    }

    @Test
    public void anUnreadableReplyShowsAnErrorInsteadOfEndingTheApp() {
        answers((path, form) -> path.equals("/api/getMessages") || path.equals("/api/friendRequest") ? "<html>Errore</html>" : null);
        chat("Richieste", activityChatRequests.class);
        popup("Anna N.", "Approva richiesta");
        assertTrue(app.texts(), app.texts().contains("Errore durante l'approvazione, riprova!"));

        chat(null, activityChatChats.class);
        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        app.follow(300);
        assertTrue(app.texts(), app.texts().contains("Si \u00e8 verificato un errore durante il caricamento della conversazione."));
    }

    /** Giulia sends Mario a document; Mario opens their conversation. */
    private void answerWithDocumentFromGiulia() throws Exception {
        login("4", "BNCGLI85M41F205Z", "Giulia B.");
        chat("Amici", activityChatFriends.class);
        popup("Mario R.", "Chatta");
        app.followTo(activityChatMessages.class);
        answer(R.id.document_icon, new Intent().setData(Uri.fromFile(file("contratto.pdf", "%PDF contratto"))));
        login("3", "RSSMRA80A01H501U", "Mario R.");
        chat(null, activityChatChats.class);
        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        app.follow(300);
    }

    @Test
    public void sendingIsRefusedWhenEmptyOrNotFriendsAndAFailedUploadSaysSo() throws Exception {
        chat(null, activityChatChats.class);
        assertTrue(app.press("Anna N."));
        app.followTo(activityChatMessages.class);
        ((EditText) app.current().findViewById(R.id.editEmojicon)).setText("Ciao");
        click(R.id.sendCommentImg);
        assertTrue(app.texts(), app.texts().contains("perch\u00e8 non siete pi\u00f9 amici"));

        chat(null, activityChatChats.class);
        assertTrue(app.press("Giulia B."));
        app.followTo(activityChatMessages.class);
        click(R.id.sendCommentImg);
        assertNull(server.received("/api/sendMessage"));

        // no photo taken: the upload has no file
        answer(R.id.camera_icon, null);
        assertNull(server.received("/api/sendMessage"));
        assertTrue(app.texts(), app.texts().contains("Si \u00e8 verificato un errore, riprova."));

        // a cancelled camera leaves no temp file
        File temp = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        Files.write(temp.toPath(), new byte[]{1});
        click(R.id.attach);
        click(R.id.camera_icon);
        ShadowActivity screen = shadowOf(app.current());
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(temp.exists());
    }
}
