/*
 * Runs serviceJsoup against the shared backend server and checks the reply bodies, the form fields
 * and the uploaded files that the server recorded. It also checks the status words returned on
 * failure. One test swaps in its own handler for the portal host. That handler tracks the session
 * cookies that serviceJsoup keeps in the "mycookies" preferences across a redirect and a data
 * fetch. The handler puts the portal handler back at the end, because the server and its routes
 * are shared by every test in the JVM.
 */
package net.midetec.midetec.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import net.midetec.midetec.R;
import net.midetec.midetec.testBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import portal.PortalServer;

/** serviceJsoup against the backend stand-in, and the portal session kept in "mycookies". */
@RunWith(RobolectricTestRunner.class)
public class serviceJsoupTest {

    private Context ctx;
    private BackendServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = testBackend.get();
    }

    @Test
    public void postContentPlusPostsTheFormAndReturnsTheBody() {
        Map<String, String> form = new HashMap<>();
        form.put("id", "4");
        form.put("myid", "3");
        String body = serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_getProfilo), form, "");
        // The body is passed as the assertion message, so a failure shows what the server actually
        // answered.
        assertTrue(body, body.startsWith("[{") && body.contains("\"p_nome\":\"GIULIA\""));
        // received returns the form fields the server last got on that path, proving myid was
        // posted as given.
        assertEquals("3", server.received("/api/getProfilo").get("myid"));
    }

    @Test
    public void postContentPlusUploadsTheFile() throws Exception {
        File picture = new File(ctx.getCacheDir(), "temp.jpg");
        byte[] bytes = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
        Files.write(picture.toPath(), bytes);
        Map<String, String> form = new HashMap<>();
        form.put("id", "3");
        // The returned value is the stored file name: the bytes are found on the server under the
        // profile folder for id 3 joined with it. The posted "file" field carries the local name,
        // temp.jpg.
        String name = serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_updateProfiloImg), form, picture.getPath());
        assertArrayEquals(bytes, server.file("/plus/images/profile/3/" + name));
        assertEquals("temp.jpg", server.received("/api/updateProfiloImg").get("file"));

        // A path that does not exist is not uploaded, and the call returns "unsuccessful" instead
        // of a name.
        assertEquals("unsuccessful", serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_updateProfiloImg), form, "/no/such/file.jpg"));
    }

    @Test
    public void failuresGiveTheirStatusWords() {
        // An API path the server does not serve gives "notFound".
        assertEquals("notFound", serviceJsoup.getContentPlus(ctx, "https://app.example/api/noSuchCall"));
        // Nothing listens on port 1, so the connection fails and the call returns "IOException".
        assertEquals("IOException", serviceJsoup.postContentPlus(ctx, "http://localhost:1/", new HashMap<>(), ""));
    }

    @Test
    public void thePortalSessionCookiesGoRoundTrip() {
        // a portal page that starts a session, and a data page that wants it
        server.route("midetec.mef.gov.it", ex -> {
            // String.valueOf turns a missing header into "null", so contains is safe when no
            // cookie is sent.
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            if (ex.getRequestURI().getPath().equals("/login")) {
                reply(ex, 200, "login");
            } else if (ex.getRequestURI().getPath().equals("/start")) {
                // Only this path starts the session; every path other than /login and /start needs
                // it.
                ex.getResponseHeaders().add("Set-Cookie", "SESSION=abc; Path=/");
                reply(ex, 200, "login");
            } else if (cookie.contains("SESSION=abc")) {
                ex.getResponseHeaders().add("Set-Cookie", "LAST=2; Path=/");
                reply(ex, 200, "dati");
            } else {
                // Without SESSION=abc the data page redirects to the login page, whose body is
                // "login".
                ex.getResponseHeaders().add("Location", "https://midetec.mef.gov.it/login?bmctx=1");
                reply(ex, 302, "");
            }
        });
        SharedPreferences cookies = ctx.getSharedPreferences("mycookies", Context.MODE_PRIVATE);

        // /start answers 200 with no redirect, so the final URL is the one asked for, and the
        // SESSION cookie it set is stored.
        assertEquals("https://midetec.mef.gov.it/start", serviceJsoup.getFinalURL(ctx, "https://midetec.mef.gov.it/start", "login"));
        // The stored SESSION cookie is sent, so the data page answers "dati" and sets LAST=2,
        // which is saved in cookies_last.
        assertEquals("dati", serviceJsoup.getContent(ctx, "https://midetec.mef.gov.it/data", ""));
        assertTrue(cookies.getString("cookies_last", ""), cookies.getString("cookies_last", "").contains("LAST=2"));

        cookies.edit().clear().apply();
        // With the preferences cleared no cookie is sent. The request is redirected to the login
        // page, and getContent reports "slogged".
        assertEquals("slogged", serviceJsoup.getContent(ctx, "https://midetec.mef.gov.it/data", ""));
        // the host goes back to the portal stand-in for the tests that follow
        server.route("midetec.mef.gov.it", PortalServer::handle);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, while 0 would start a chunked
        // body; the redirect replies use -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
