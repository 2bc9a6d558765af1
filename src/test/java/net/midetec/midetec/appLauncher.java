package net.midetec.midetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The host's part, as the system would do it: starts the manifest's launcher activity, hands each intent that
 * the app starts on to the activity it names, and prints what each screen shows. When a screen waits for the
 * user, it takes the next item of -Dpress (comma separated), e.g. -Dpress=SALTA, or stops. An item is
 * a shown text, a menu item's title or a view's id name to press; Field=text to type into the field whose hint or
 * id name is Field; enter, the keyboard's action key on the field typed in last; back, the system back key; pull,
 * the list on screen pulled down to refresh (README lists them all).
 * As the device does, it allows the permissions the app asks for, answers pickers and the camera with the files
 * of -Dfile (comma separated, taken in turn; none: the user cancels), and prints the intents that leave the app.
 * As the device's system it delivers pushes: now and then it fetches what the messaging service (the backend
 * stand-in) holds for the app's token and topics and starts the app's messaging service with each; it prints the
 * notifications the app posts, and a press of a notification's title sends its content intent.
 * Run: mvn -q test -Dtest=appLauncher (with the backend stand-in running, see README). Tests drive the app with it too.
 */
@RunWith(RobolectricTestRunner.class)
public class appLauncher {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Tests set it false: the launcher prints each screen. */
    public boolean print = true;
    /** The user's answer to the permissions the app asks for; tests set it false to deny them. */
    public boolean allow = true;
    /** Files the pickers and the camera hand to the app, in turn. */
    public final List<String> files = new ArrayList<>();
    private EditText typed;
    private ShadowActivity.PermissionsRequest answered;
    private int toastsSeen;
    private final Set<String> messages = new LinkedHashSet<>();
    private final Set<View> bars = Collections.newSetFromMap(new WeakHashMap<>());

    @Test
    public void run() {
        List<String> presses = new ArrayList<>(Arrays.asList(System.getProperty("press", "").split(",")));
        presses.removeIf(String::isEmpty);
        files.addAll(Arrays.asList(System.getProperty("file", "").split(",")));
        files.removeIf(String::isEmpty);
        testBrowser.mediaStack();
        if (Boolean.getBoolean("offline")) network(false);
        launch();
        while (true) {
            if (follow(3000)) continue;
            if (current() == null) {
                System.out.println("== the app is closed");
                // "launch": the user opens the app again from its icon (a live item too)
                if ((presses.isEmpty() && !live(presses)) || !presses.get(0).equals("launch")) break;
                System.out.println(">> " + presses.remove(0));
                launch();
                continue;
            }
            show();
            if (presses.isEmpty() && !live(presses)) break;
            String item = presses.remove(0);
            System.out.println(">> " + item);
            if (!act(item)) {
                System.out.println(">> \"" + item + "\" is not on this screen");
                break;
            }
        }
    }

    private java.io.BufferedReader pressFrom;

    /** -DpressFrom=file (e.g. a fifo): the next item, read when -Dpress has run out, for what is only known live (a captcha). */
    private boolean live(List<String> presses) {
        try {
            if (pressFrom == null && System.getProperty("pressFrom") != null) pressFrom = new java.io.BufferedReader(new java.io.FileReader(System.getProperty("pressFrom")));
            String item = pressFrom == null ? null : pressFrom.readLine();
            if (item == null || item.isEmpty()) return false;
            if (pushes() && current() != null) show();
            presses.add(item);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Does what a -Dpress item says: back, enter, Field=text, or a press. */
    public boolean act(String item) {
        if (item.equals("back")) return back();
        if (item.equals("enter")) return enter();
        if (item.equals("pull")) return pull(current().getWindow().getDecorView());
        if (item.equals("offline") || item.equals("online")) return network(item.equals("online"));
        if (item.startsWith("long:")) return longPress(item.substring(5));
        int eq = item.indexOf('=');
        if (eq > 0 && type(item.substring(0, eq), item.substring(eq + 1))) return true;
        for (testBrowser page : browsers.values()) {
            if (eq > 0 && page.fill(item.substring(0, eq), item.substring(eq + 1))) return true;
        }
        return press(item);
    }

    /** The system's part of finishAffinity: the activities below it in the task finish with it (close() ends them). */
    @Implements(Activity.class)
    public static class task extends ShadowActivity {
        static boolean affinityFinished;

        @Implementation
        protected void finishAffinity() {
            super.finishAffinity();
            affinityFinished = true;
        }
    }

    /** Killing the app's own process ends it at once: the code after the call never runs (start() ends the app). */
    @Implements(android.os.Process.class)
    public static class process extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            if (pid == android.os.Process.myPid()) throw new killed();
        }
    }

    static class killed extends Error {
    }

    /** The soft keyboard's part: asked to show, it tells the asker whether it was up already or has come up. */
    @Implements(InputMethodManager.class)
    public static class keyboard extends ShadowInputMethodManager {
        @Implementation
        protected boolean showSoftInput(View view, int flags, ResultReceiver receiver) {
            boolean shown = isSoftInputVisible();
            super.showSoftInput(view, flags, receiver);
            if (receiver != null) receiver.send(shown ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_SHOWN, null);
            return true;
        }
    }

    /** Starts the launcher activity as the system does for a tap on the app's icon. */
    public Activity launch() {
        task.affinityFinished = false;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity that intent names, on top of the current one. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = stack.peek();
            if (previous != null && !previous.get().isFinishing()) previous.pause();
            ActivityController<? extends Activity> controller;
            try {
                controller = Robolectric.buildActivity(cls, intent).create();
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause != null && !(cause instanceof killed)) cause = cause.getCause();
                if (cause == null) throw t;
                stack.clear();
                if (print) System.out.println("== " + cls.getSimpleName() + " ended the app's process");
                return null;
            }
            // an activity that finishes in onCreate is not resumed
            if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
            if (previous != null) {
                if (previous.get().isFinishing()) {
                    stack.pop();
                    previous.stop().destroy();
                } else {
                    previous.stop();
                }
            }
            stack.push(controller);
            if (print) System.out.println("== " + cls.getSimpleName() + " started");
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the main thread, its clock going with the wall clock, up to quietMillis after the last sign of work
     * (a background task of the app running), doing the system's part on the way (permissions, pickers, other
     * apps); returns true when an activity of the app started or the one in front ended, false when the app
     * waits for the user.
     */
    public boolean follow(long quietMillis) {
        long start = System.currentTimeMillis();
        long end = start + quietMillis;
        while (System.currentTimeMillis() < end && current() != null) {
            if (busy()) end = Math.min(System.currentTimeMillis() + quietMillis, start + 120000);
            if (System.currentTimeMillis() >= nextPush) pushes();
            shadowOf(Looper.getMainLooper()).idle();
            allowPermissions();
            if (browse()) end = System.currentTimeMillis() + quietMillis;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (deliver(next, requestCode(next))) return true;
                continue;
            }
            if (current().isFinishing()) {
                close();
                return true;
            }
            note();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return false;
    }

    /** The request code the app started intent with, -1 for none (as the instrumentation noted it). */
    private static int requestCode(Intent intent) {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Map<Intent.FilterComparison, Object> codes = ReflectionHelpers.getField(instrumentation, "intentRequestCodeMap");
        Object code = codes.get(new Intent.FilterComparison(intent));
        return code == null ? -1 : ReflectionHelpers.getField(code, "requestCode");
    }

    /** The browser's part for the WebViews of the screen in front (testBrowser). */
    private static final Map<WebView, testBrowser> browsers = new java.util.WeakHashMap<>();

    /** Loads what the app asked a WebView of the screen in front to load; true when a page was reached. */
    private boolean browse() {
        List<WebView> views = new ArrayList<>();
        webViews(current().getWindow().getDecorView(), views);
        browsers.keySet().retainAll(views);
        boolean loaded = false;
        for (WebView view : views) loaded |= browsers.computeIfAbsent(view, testBrowser::new).open() != null;
        return loaded;
    }

    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** True while a thread of a pool (the app's AsyncTask) runs a task. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().startsWith("pool-")) continue;
            if (Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask"))) return true;
        }
        return false;
    }

    /** Follows the app's own steps until the activity in front is cls, or fails. */
    public <T extends Activity> T followTo(Class<T> cls) {
        for (int i = 0; i < 10 && !cls.isInstance(current()); i++) {
            if (!follow(10000)) break;
        }
        if (!cls.isInstance(current())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but the app is on "
                    + (current() == null ? "nothing" : current().getClass().getSimpleName() + ":\n" + texts()));
        }
        return cls.cast(current());
    }

    /**
     * Clicks the shown view whose text is text (in the dialog in front, else on the screen), else selects the
     * menu item with that title, else clicks the view whose description or id name is text.
     */
    public boolean press(String text) {
        if (popupItem(text)) return true;
        View view = find(dialogRoot(), text);
        if (view == null) view = find(current().getWindow().getDecorView(), text);
        if (view == null && menu(text)) return true;
        if (view == null && pressNotification(text)) return true;
        if (view == null) view = findNamed(dialogRoot(), text, View.class);
        if (view == null) view = findNamed(current().getWindow().getDecorView(), text, View.class);
        if (view == null && link(current().getWindow().getDecorView(), text, true)) return true;
        if (view == null) {
            for (testBrowser page : browsers.values()) if (page.press(text)) return true;
        }
        if (view == null && scrollTo(text)) return press(text);
        if (view == null) return false;
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Pulls the list on screen down past its threshold and lets go, as the finger does: its SwipeRefreshLayout refreshes. */
    private static boolean pull(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof SwipeRefreshLayout && view.isEnabled()) {
            // the spinner shows, and once it has come in the layout tells its listener
            ((SwipeRefreshLayout) view).setRefreshing(true);
            SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(view, "mListener");
            if (listener != null) listener.onRefresh();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (pull(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** Touches and holds the shown view whose text is text (the list on screen scrolled to it first). */
    public boolean longPress(String text) {
        View view = find(current().getWindow().getDecorView(), text);
        if (view == null && scrollTo(text)) return longPress(text);
        while (view != null && !view.isLongClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) return false;
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Types text, key by key as the keyboard does, into the shown field whose hint or id name is field. */
    public boolean type(String field, String text) {
        EditText edit = findNamed(dialogRoot(), field, EditText.class);
        if (edit == null) edit = findNamed(current().getWindow().getDecorView(), field, EditText.class);
        if (edit == null) return choose(field, text);
        if (!edit.isEnabled()) return false;
        edit.requestFocus();
        // the tap on the field brings up the keyboard
        ((InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, 0);
        if (edit.length() > 0) edit.getText().clear();
        for (int i = 0; i < text.length(); i++) edit.append(text.substring(i, i + 1));
        typed = edit;
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Picks the item shown as text from the dropdown of the shown choice (Spinner) whose id name is field. */
    private boolean choose(String field, String text) {
        android.widget.Spinner spinner = findNamed(current().getWindow().getDecorView(), field, android.widget.Spinner.class);
        for (int i = 0; spinner != null && spinner.isEnabled() && i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * The keyboard's action key on the field typed in last: the field's editor action (its imeOptions' action, or
     * done/next when it names none), or a new line in a field of several lines.
     */
    public boolean enter() {
        if (typed == null || !typed.isShown()) return false;
        int action = typed.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        boolean lines = (typed.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        if (lines && (action == EditorInfo.IME_ACTION_UNSPECIFIED || (typed.getImeOptions() & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)) {
            typed.append("\n");
        } else if (action == EditorInfo.IME_ACTION_NONE) {
            typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            if (action == EditorInfo.IME_ACTION_UNSPECIFIED) {
                action = typed.focusSearch(View.FOCUS_DOWN) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
            }
            typed.onEditorAction(action);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private NetworkInfo network;

    /** The device's network, as airplane mode turns it off (no active network) and on again. */
    public boolean network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
        if (print) System.out.println("== the device is " + (on ? "online" : "offline"));
        return true;
    }

    /** The system back key: to the dialog in front, else to the activity. */
    public boolean back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) popup.dismiss();
        else if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else current().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Selects the shown toolbar or overflow menu item titled title, as a tap on it does. */
    public boolean menu(String title) {
        Menu menu = optionsMenu();
        MenuItem item = menu == null ? null : findItem(menu, title);
        if (item == null) return false;
        Menu holder = holderOf(menu, item);
        if (holder instanceof MenuBuilder) ((MenuBuilder) holder).performItemAction(item, 0);
        else current().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** What the screen and the dialog in front show. */
    public String texts() {
        note();
        StringBuilder sb = new StringBuilder();
        Activity activity = current();
        sb.append("[").append(activity.getClass().getSimpleName()).append("] ").append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), sb, "  ");
        Menu menu = optionsMenu();
        if (menu != null && menu.hasVisibleItems()) sb.append("  menu: ").append(titles(menu)).append('\n');
        for (String message : messages) sb.append("  ").append(message).append('\n');
        ListView popup = popupMenu();
        if (popup != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < popup.getAdapter().getCount(); i++) items.add(String.valueOf(popup.getAdapter().getItem(i)));
            sb.append("  popup: ").append(String.join(" | ", items)).append('\n');
        }
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null && window != null && window.isShowing()) {
            sb.append("  popup window: ").append(window.getContentView().getClass().getSimpleName()).append('\n');
        }
        View dialog = dialogRoot();
        if (dialog != null) {
            sb.append("  dialog:\n");
            collect(dialog, sb, "    ");
        }
        return sb.toString();
    }

    private void show() {
        System.out.print(texts());
        messages.clear();
    }

    /** Notes the Toasts and Snackbars as they show: they go before the screen is printed. */
    private void note() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            messages.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        if (current() != null) noteSnackbars(current().getWindow().getDecorView());
        noteNotifications();
    }

    private long nextPush;
    private final Set<Notification> notified = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The system's part for pushes (every half second while following the app, and before a live item): fetches the
     * messages the messaging service holds for the app's token and topics (the backend stand-in's /push/pending on
     * the loopback) and starts the service the manifest declares for com.google.firebase.MESSAGING_EVENT with each
     * (its keys as extras), the app's process reported in front while one of its activities is resumed.
     */
    private boolean pushes() {
        nextPush = System.currentTimeMillis() + 500;
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        List<Map<String, String>> pending;
        try {
            URL url = new URL("http://localhost/push/pending?token=" + fcm.getToken().getResult()
                    + "&topics=" + URLEncoder.encode(String.join(",", fcm.subscribedTopics()), "UTF-8"));
            try (InputStream in = url.openStream()) {
                pending = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                        new TypeToken<List<Map<String, String>>>() {}.getType());
            }
        } catch (java.io.IOException e) {
            return false;
        }
        if (pending == null || pending.isEmpty()) return false;
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = current() != null && current().isResumed() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        for (Map<String, String> message : pending) {
            Intent intent = new Intent(event).setComponent(new ComponentName(app.getPackageName(), service.serviceInfo.name));
            message.forEach(intent::putExtra);
            if (print) System.out.println(">> push delivered: " + describe(intent));
            try {
                Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1).destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Notes the notifications the app posted since the last print: "notification: title | text". */
    private void noteNotifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notified.add(n)) messages.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** A press on the title of a posted notification: the system sends its content intent and removes an auto-cancel one. */
    private boolean pressNotification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (n.contentIntent == null || !title.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) continue;
            try {
                n.contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(posted.getTag(), posted.getId());
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }

    private void noteSnackbars(View view) {
        if (view instanceof SnackbarContentLayout && view.isShown() && bars.add(view)) {
            SnackbarContentLayout bar = (SnackbarContentLayout) view;
            String action = bar.getActionView().getVisibility() == View.VISIBLE ? " [" + bar.getActionView().getText() + "]" : "";
            messages.add("snackbar: " + bar.getMessageView().getText() + action);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) noteSnackbars(group.getChildAt(i));
        }
    }

    /** The system's answer to a permission request: what the user answers (allow). */
    private void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null || request == answered || current().isFinishing()) return;
        answered = request;
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        if (print) System.out.println(">> permission " + (allow ? "allowed: " : "denied: ") + String.join(", ", request.requestedPermissions));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the system's question covers the activity while it is asked
        stack.peek().pause();
        // as the system answers: through the permissions' result, which also ends the activity's pending request
        shadowOf(current()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        stack.peek().resume();
    }

    /**
     * Hands an intent the app started to what it names: an activity of the app, the system's picker or camera,
     * or another app (printed, not followed). Returns true when an activity of the app started.
     */
    private boolean deliver(Intent intent, int requestCode) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null && pkg.equals(info.activityInfo.packageName)) component = new ComponentName(pkg, info.activityInfo.name);
        }
        if (component != null && pkg.equals(component.getPackageName())) {
            if (print) show();
            start(new Intent(intent).setComponent(component));
            return true;
        }
        // the system's permission question, answered by allowPermissions
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return false;
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        String action = inner == null ? null : inner.getAction();
        boolean pick = Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action);
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
        if (requestCode >= 0 && (pick || camera)) {
            if (files.isEmpty()) {
                if (print) System.out.println(">> " + (camera ? "camera" : "picker") + " (" + describe(inner) + "): cancelled, no -Dfile");
                answer(intent, Activity.RESULT_CANCELED, null);
            } else {
                File file = new File(files.remove(0));
                Intent data = camera ? photo(inner, file) : new Intent().setData(documents.add(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (print) System.out.println(">> " + (camera ? "camera" : "picker") + " (" + describe(inner) + "): " + file
                        + (data != null && data.getData() != null ? " as " + data.getData() : ""));
                answer(intent, Activity.RESULT_OK, data);
            }
        } else {
            if (print) System.out.println(">> to another app, not followed: " + describe(intent));
            if (requestCode >= 0) answer(intent, Activity.RESULT_CANCELED, null);
        }
        return false;
    }

    /** What the camera app does: writes the photo where the app asked (EXTRA_OUTPUT), else returns a thumbnail. */
    private static Intent photo(Intent request, File file) {
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) return new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath()));
        try (InputStream in = new FileInputStream(file);
             OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            in.transferTo(out);
        } catch (Exception e) {
            throw new IllegalStateException("the camera could not write " + output, e);
        }
        return null;
    }

    /** The other app returns to the activity in front with its result. */
    private void answer(Intent request, int resultCode, Intent data) {
        ActivityController<? extends Activity> controller = stack.peek();
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.resume();
    }

    /** The activity in front ended: the one below comes back. */
    private void close() {
        ActivityController<? extends Activity> controller = stack.pop();
        if (controller.get().isResumed()) controller.pause();
        controller.stop().destroy();
        while (!stack.isEmpty() && (current().isFinishing() || task.affinityFinished)) stack.pop().destroy();
        task.affinityFinished = false;
        if (stack.isEmpty()) return;
        stack.peek().restart().resume();
        if (print) System.out.println("== back to " + current().getClass().getSimpleName());
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder("action=" + intent.getAction());
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                sb.append(' ').append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
        }
        return sb.toString();
    }

    /** The activity's options menu as its toolbar holds it, else as the activity makes it. */
    private Menu optionsMenu() {
        Activity activity = current();
        if (activity == null) return null;
        View toolbar = findType(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class);
        if (toolbar != null) return ((androidx.appcompat.widget.Toolbar) toolbar).getMenu();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            // an item of its submenu before the item that opens it
            MenuItem found = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (found != null) return found;
            if (item.getTitle() != null && title.contentEquals(item.getTitle())) return item;
        }
        return null;
    }

    /** The (sub)menu that holds item, as a tap on it finds it. */
    private static Menu holderOf(Menu menu, MenuItem item) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) return menu;
            if (menu.getItem(i).hasSubMenu()) {
                Menu found = holderOf(menu.getItem(i).getSubMenu(), item);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) titles.add(item.getTitle() + (item.hasSubMenu() ? " > (" + titles(item.getSubMenu()) + ")" : ""));
        }
        return String.join(" | ", titles);
    }

    private static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void collect(View view, StringBuilder sb, String indent) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            sb.append(indent).append("web: ").append(url != null ? url : "(nothing loaded)").append(view.isShown() ? "" : " (hidden)").append('\n');
            testBrowser page = browsers.get(view);
            if (page != null && page.url != null) sb.append(indent).append("page: ").append(page.url).append(' ').append(page.text()).append('\n');
        }
        if (view.getVisibility() != View.VISIBLE || view instanceof SnackbarContentLayout) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) text = "(" + tv.getHint() + ")";
            if (text.length() > 0) {
                sb.append(indent).append(view.isClickable() && !(view instanceof EditText) ? "[" + text + "]" : text.toString().replace("\n", "\n" + indent))
                        .append(view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : "").append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof RecyclerView || view instanceof AbsListView;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!list) {
                    collect(group.getChildAt(i), sb, indent);
                    continue;
                }
                // a list row on one line
                StringBuilder row = new StringBuilder();
                collect(group.getChildAt(i), row, "");
                if (row.length() > 0) sb.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
        }
    }

    /** The popup menu in front (e.g. a list row's actions), as its list of items. */
    private static ListView popupMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView() instanceof ListView ? (ListView) popup.getContentView() : null;
    }

    /** Taps the enabled item titled text of the popup menu in front. */
    private static boolean popupItem(String text) {
        ListView popup = popupMenu();
        for (int i = 0; popup != null && i < popup.getAdapter().getCount(); i++) {
            if (popup.getAdapter().isEnabled(i) && text.equals(String.valueOf(popup.getAdapter().getItem(i)))) {
                popup.performItemClick(null, i, popup.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Taps the link (a clickable part of a shown text) whose words are text. */
    private static boolean link(View view, String text, boolean tap) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned s = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                if (text.contentEquals(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)))) {
                    if (tap) span.onClick(view);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (link(((ViewGroup) view).getChildAt(i), text, tap)) return true;
        }
        return false;
    }

    /** As the user scrolls the list on screen until a row shows text (or a link of that text). */
    private boolean scrollTo(String text) {
        RecyclerView list = (RecyclerView) findType(current().getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            if (find(list, text) != null || link(list, text, false)) return true;
        }
        return false;
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view of type cls whose hint, description or id name is name. */
    private static <T extends View> T findNamed(View view, String name, Class<T> cls) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(view) && (name.equals(idName(view)) || name.contentEquals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && name.contentEquals(String.valueOf(((TextView) view).getHint()))))) {
            return cls.cast(view);
        }
        if (view instanceof TextInputLayout && name.contentEquals(String.valueOf(((TextInputLayout) view).getHint()))
                && cls.isInstance(((TextInputLayout) view).getEditText())) {
            return cls.cast(((TextInputLayout) view).getEditText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findNamed(group.getChildAt(i), name, cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findType(View view, Class<? extends View> cls) {
        if (cls.isInstance(view) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findType(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stands in for the system's document provider: the files of -Dfile the picker hands out, each as
     * content://com.android.externalstorage.documents/document/N, with its name, size and type.
     */
    public static class documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        private static final List<File> FILES = new ArrayList<>();

        static Uri add(File file) {
            if (ShadowContentResolver.getProvider(Uri.parse("content://" + AUTHORITY)) == null) {
                Robolectric.setupContentProvider(documents.class, AUTHORITY);
            }
            FILES.add(file.getAbsoluteFile());
            return Uri.parse("content://" + AUTHORITY + "/document/" + (FILES.size() - 1));
        }

        private static File file(Uri uri) {
            return FILES.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = file(uri);
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String type = URLConnection.guessContentTypeFromName(file(uri).getName());
            return type != null ? type : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
