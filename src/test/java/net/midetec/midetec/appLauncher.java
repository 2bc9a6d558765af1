package net.midetec.midetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The host's part, as the system would do it: starts the manifest's launcher activity, hands each intent that
 * the app starts on to the activity it names, and prints what each screen shows. When a screen waits for the
 * user, it presses the next text of -Dpress (comma separated), e.g. -Dpress=SALTA, or stops.
 * Run: mvn -q test -Dtest=appLauncher (with the backend stand-in running, see README). Tests drive the app with it too.
 */
@RunWith(RobolectricTestRunner.class)
public class appLauncher {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Tests set it false: the launcher prints each screen. */
    public boolean print = true;

    @Test
    public void run() {
        List<String> presses = new ArrayList<>(Arrays.asList(System.getProperty("press", "").split(",")));
        presses.removeIf(String::isEmpty);
        launch();
        while (true) {
            if (follow(3000)) continue;
            show();
            if (presses.isEmpty()) break;
            String text = presses.remove(0);
            System.out.println(">> press \"" + text + "\"");
            if (!press(text)) {
                System.out.println(">> \"" + text + "\" is not on this screen");
                break;
            }
        }
    }

    /** Starts the launcher activity as the system does for a tap on the app's icon. */
    public Activity launch() {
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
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
     * Runs the main thread and waits, up to quietMillis after the last sign of work, for the app to start
     * another activity; starts it and returns true, or returns false when the app waits for the user.
     */
    public boolean follow(long quietMillis) {
        long end = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                if (print) show();
                start(next);
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Follows the app's own steps until the activity in front is cls, or fails. */
    public <T extends Activity> T followTo(Class<T> cls) {
        for (int i = 0; i < 10 && !cls.isInstance(current()); i++) {
            if (!follow(10000)) break;
        }
        if (!cls.isInstance(current())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but the app is on " + current().getClass().getSimpleName() + ":\n" + texts());
        }
        return cls.cast(current());
    }

    /** Clicks the shown view whose text is text: in the dialog in front, else on the screen. */
    public boolean press(String text) {
        View view = find(dialogRoot(), text);
        if (view == null) view = find(current().getWindow().getDecorView(), text);
        if (view == null) return false;
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** What the screen and the dialog in front show. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        Activity activity = current();
        sb.append("[").append(activity.getClass().getSimpleName()).append("] ").append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), sb, "  ");
        View dialog = dialogRoot();
        if (dialog != null) {
            sb.append("  dialog:\n");
            collect(dialog, sb, "    ");
        }
        return sb.toString();
    }

    private void show() {
        System.out.print(texts());
    }

    private static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void collect(View view, StringBuilder sb, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) text = "(" + tv.getHint() + ")";
            if (text.length() > 0) {
                sb.append(indent).append(view.isClickable() && !(view instanceof EditText) ? "[" + text + "]" : text.toString().replace("\n", "\n" + indent)).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb, indent);
        }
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
}
