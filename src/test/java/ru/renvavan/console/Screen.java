/*
 * Gives every UI test one way to start an activity and drive it through its views. Each lookup
 * walks the whole view tree again, so it sees the current UI after any update. click() refuses
 * disabled buttons, clears earlier toasts and then runs the main looper. await polls in real time
 * because replies from HTTP threads and engine ticks arrive off the looper; each pass first runs
 * what they posted, then tests the condition.
 */
package ru.renvavan.console;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives a started activity as a user would: finds views by their text or hint, clicks, confirms
 * dialogs and waits for what the background threads post back.
 */
final class Screen {
    /**
     * Kept to drive the rest of the lifecycle in close().
     */
    final ActivityController<? extends Activity> controller;
    final Activity activity;

    private Screen(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the launcher activity that the manifest names, with the intent Android would use. */
    static Screen launch() throws Exception {
        // Goes through the manifest's launcher entry, so the test starts whatever activity a user
        // would.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static Screen start(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        return new Screen(Robolectric.buildActivity(type, intent).setup());
    }

    void close() {
        // The screen is unusable after this; ConsoleTest replaces it when it switches activities.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first with each parent before its children, so "first" in the finders means earliest
     * in layout order.
     */
    List<View> views() {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    Button button(String text) {
        // Matches the whole button text exactly, unlike text(), which matches a prefix.
        for (View v : views()) if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        throw new AssertionError("no button «" + text + "»");
    }

    /** The first text view (not a field or button) whose text starts with the prefix. */
    TextView text(String prefix) {
        for (View v : views()) {
            if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        }
        throw new AssertionError("no text starting with «" + prefix + "»");
    }

    EditText field(String hintPrefix) {
        for (View v : views()) {
            // String.valueOf turns a missing hint into a string instead of throwing, so fields
            // without hints are skipped.
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hintPrefix)) return (EditText) v;
        }
        throw new AssertionError("no field with hint «" + hintPrefix + "»");
    }

    <T extends View> T first(Class<T> type) {
        for (View v : views()) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    void type(String hintPrefix, String text) {
        field(hintPrefix).setText(text);
    }

    void click(String text) {
        Button b = button(text);
        if (!b.isEnabled()) throw new AssertionError("button «" + text + "» is disabled");
        // Clears earlier toasts, so reading the latest toast afterwards sees only this click's
        // toast, or null.
        ShadowToast.reset();
        // The disabled check above matters because performClick would run the listener anyway.
        b.performClick();
        idle();
    }

    /** Clicks a button whose action asks first, then «Выполнить» in the dialog. */
    void clickConfirmed(String text) {
        click(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no confirmation for «" + text + "»", dialog);
        // The positive button is the one that carries out the action.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        // Runs only what is already queued on the main thread; it never waits for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to eight seconds, running what the background threads posted, until it holds. */
    static void await(String what, BooleanSupplier condition) {
        // The deadline uses the real clock because background threads are not under the looper's
        // control.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to the timeout failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the text view that starts with the prefix contains the part. */
    void awaitText(String prefix, String part) {
        // text() throws while no view has the prefix yet; that counts as not yet and is retried.
        await("«" + prefix + "…" + part + "»", () -> {
            try {
                return text(prefix).getText().toString().contains(part);
            } catch (AssertionError notYet) {
                return false;
            }
        });
    }

    static void awaitToast(String prefix) {
        await("toast «" + prefix + "»", () -> {
            // Null when no toast has been shown since the last reset.
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && toast.startsWith(prefix);
        });
    }
}
