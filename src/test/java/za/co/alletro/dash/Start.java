package za.co.alletro.dash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import za.co.alletro.dash.ui.SplashActivity;

/**
 * The start command (README, "Start"): runs the app with Robolectric as the device. Starts the
 * stand-in servers, launches SplashActivity with the launcher intent, runs the main looper in step
 * with the clock, opens each screen the app starts and closes each it finishes, and when the app
 * has been quiet for start.quietSeconds (default 5) prints the screen it reached and its texts.
 * The screen is a phone's (411 x 891 dp).
 * Not a test: surefire's default includes leave it out of the normal run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    private static final long STEP_MS = 50;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        AppHost.start();
        // The property is in seconds; the loop counts in milliseconds.
        long quietMs = Long.getLong("start.quietSeconds", 5) * 1000;
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        long quiet = 0;
        // The 120 s cap ends the run even if the app never goes quiet; it counts looper steps, not
        // wall time.
        for (long total = 0; quiet < quietMs && total < 120_000; total += STEP_MS) {
            // Moves the looper clock forward so delayed posts fire; the sleep lets background
            // threads keep up in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
            quiet += STEP_MS;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                launch(next);
                // Opening or closing a screen restarts the quiet count.
                quiet = 0;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                close(stack.get(stack.size() - 1), true);
                // The screen below comes back to the front: restart, then resume, as Android does.
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                quiet = 0;
            }
        }
        print();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Opens the screen an intent names, as Android would: the one below pauses, then stops. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // An intent with no component names no screen in this app, so nothing is opened.
        if (intent.getComponent() == null) {
            System.out.println("[start] the app asked another app for: " + intent);
            return;
        }
        System.out.println("[start] opening " + intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume.
        stack.add(Robolectric.buildActivity(screen, intent).setup());
        if (below != null) {
            below.stop();
            // The screen below is already stopped, so it is only destroyed here, with no second
            // pause.
            if (below.get().isFinishing()) close(below, false);
        }
        // Closes every older screen, oldest first, and keeps only the one just opened.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (stack.size() > 1) close(stack.get(0), false);
        }
    }

    private void close(ActivityController<? extends Activity> screen, boolean resumed) {
        stack.remove(screen);
        // A screen that is already destroyed only leaves the stack.
        if (screen.get().isDestroyed()) return;
        // A resumed screen is paused and stopped first, keeping Android's order before destroy.
        if (resumed) screen.pause().stop();
        screen.destroy();
    }

    private void print() {
        StringBuilder out = new StringBuilder("\n========== the app reached: ");
        if (stack.isEmpty()) {
            out.append("no screen (every screen finished)\n");
        } else {
            out.append(top().getClass().getName()).append('\n');
            texts(top().getWindow().getDecorView(), out);
        }
        // Only the most recent dialog is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("---------- dialog on top:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("---------- last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(out.append("==========\n"));
    }

    /** The texts of the views on screen, in layout order; an empty field shows its hint. */
    private static void texts(View view, StringBuilder out) {
        // A view that is hidden or clipped off screen is skipped along with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append("  ").append(text.getText()).append('\n');
            } else if (view instanceof EditText && text.getHint() != null) {
                out.append("  [").append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
