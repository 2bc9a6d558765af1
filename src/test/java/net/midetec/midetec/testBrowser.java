package net.midetec.midetec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * The browser's part of a WebView, which loads nothing under Robolectric: it fetches what the app asked the
 * WebView to load (loadUrl, or postUrl through the shadow below) from the stand-ins, follows the redirects,
 * keeps the cookies in the CookieManager (a Domain cookie for every host of stubs/hosts in that domain), and
 * tells the WebViewClient the page it reached (onPageFinished). fill() and press() (or submit()) send the page's
 * form as a user would; text() is what the page shows.
 * media() does the same for a stream a MediaPlayer is given.
 */
public class testBrowser {

    /** Records postUrl, which the stock shadow lacks (every test and the launcher run with it: robolectric.properties). */
    @Implements(WebView.class)
    public static class webView extends ShadowWebView {
        String postUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            postData = data;
        }
    }

    /**
     * The media stack's part for a stream the app plays by URL: fetches it from the stand-in and, when it is a
     * WAV, lets MediaPlayer play it for its length.
     */
    public static void media(String url) {
        ShadowMediaPlayer.MediaInfo info = mediaInfo(url);
        if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    }

    /** The media stack for a whole run (the launcher): every stream URL a MediaPlayer is given is fetched so. */
    public static void mediaStack() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
            return url != null && url.startsWith("http") ? mediaInfo(url) : null;
        });
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(String url) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(in.readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952) return null; // "RIFF"
            return new ShadowMediaPlayer.MediaInfo((int) (1000L * wav.getInt(40) / wav.getInt(28)), 0);
        } catch (IOException e) {
            return null;
        }
    }

    private final WebView view;
    private String served;
    public String url, html = "";

    public testBrowser(WebView view) {
        this.view = view;
    }

    /** Serves what the app asked for last, if not yet served; returns the URL reached, or null. */
    public String open() {
        webView shadow = Shadow.extract(view);
        if (shadow.postUrl != null) {
            String u = shadow.postUrl;
            byte[] data = shadow.postData;
            shadow.postUrl = null;
            return go(u, data);
        }
        String last = shadow.getLastLoadedUrl();
        if (last == null || last.equals(served)) return null;
        served = last;
        return go(last, null);
    }

    private final Map<String, String> filled = new java.util.HashMap<>();

    /** Types value into the page's form field name, as a user does; false when the page has no such field. */
    public boolean fill(String name, String value) {
        if (Jsoup.parse(html).selectFirst("form input[name=" + name + "]") == null) return false;
        filled.put(name, value);
        return true;
    }

    /** Presses the page's form button whose text is text, sending the fields typed; false when there is none. */
    public boolean press(String text) {
        for (Element b : Jsoup.parse(html).select("form button")) {
            if (b.text().equals(text)) {
                submit(new java.util.HashMap<>(filled), b.hasAttr("name") ? b.attr("name") : null);
                filled.clear();
                return true;
            }
        }
        return false;
    }

    /** What the page shows: its text, its fields to type into and [buttons]. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        Element body = Jsoup.parse(html).body();
        body.select("form").remove();
        sb.append(body.text());
        Element form = Jsoup.parse(html).selectFirst("form");
        if (form != null) {
            for (Element input : form.select("input[name]:not([type=hidden])")) sb.append(" (").append(input.attr("name")).append(")");
            for (Element b : form.select("button")) sb.append(" [").append(b.text()).append("]");
        }
        return sb.toString().trim();
    }

    /** Sends the page's form with fields set (button: the name of the submit button pressed, or null). */
    public String submit(Map<String, String> fields, String button) {
        Element form = Jsoup.parse(html, url).selectFirst("form");
        StringBuilder body = new StringBuilder();
        for (Element input : form.select("input[name], select[name]")) {
            String name = input.attr("name");
            String value = fields.containsKey(name) ? fields.get(name)
                    : input.tagName().equals("select") ? input.select("option").first().attr("value") : input.attr("value");
            append(body, name, value);
        }
        if (button != null) append(body, button, form.selectFirst("button[name=" + button + "]").attr("value"));
        return go(form.absUrl("action"), body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void append(StringBuilder body, String name, String value) {
        if (body.length() > 0) body.append('&');
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private String go(String u, byte[] post) {
        try {
            for (int i = 0; i < 10; i++) {
                HttpURLConnection c = (HttpURLConnection) URI.create(u).toURL().openConnection();
                c.setInstanceFollowRedirects(false);
                String cookies = CookieManager.getInstance().getCookie(u);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                if (post != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(post);
                    }
                }
                int code = c.getResponseCode();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String cookie : h.getValue()) keep(u, cookie);
                }
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) in.transferTo(bytes);
                if (code / 100 == 3) {
                    u = URI.create(u).resolve(c.getHeaderField("Location")).toString();
                    post = null;
                    // the client may take over a redirect, as it does in a WebView
                    if (view.getWebViewClient().shouldOverrideUrlLoading(view, redirect(u))) return null;
                    continue;
                }
                url = u;
                html = bytes.toString(StandardCharsets.UTF_8);
                view.getWebViewClient().onPageFinished(view, u);
                shadowOf(Looper.getMainLooper()).idle();
                return u;
            }
            throw new IllegalStateException("too many redirects from " + u);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WebResourceRequest redirect(String u) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(u); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    private static void keep(String u, String cookie) throws IOException {
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(u, cookie);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i);\\s*Domain=\\.?([^;]+)").matcher(cookie);
        if (!m.find()) return;
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
            if (line.startsWith("#")) continue;
            for (String host : line.trim().split("\\s+")) {
                if (host.endsWith("." + m.group(1))) cm.setCookie("https://" + host + "/", cookie);
            }
        }
    }
}
