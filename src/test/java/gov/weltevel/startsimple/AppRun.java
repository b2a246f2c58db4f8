/*
 * Starts the API server through Runs, then launches the app's launcher intent twice within one
 * test, so the second start sees the data the first left. After each launch it follows the chain
 * of activities the app starts. Each one is built and resumed, its visible texts are printed and
 * its window is rendered to a numbered PNG. On Welcome it taps continue. Activities that finish
 * are paused, stopped and destroyed in start, and the open list tracks those still alive.
 */
package gov.weltevel.startsimple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.weltevel.startsimple.ui.activities.MainActivity;
import gov.weltevel.startsimple.ui.activities.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from the manifest's launcher with the API stand-in
 * started first, follows each activity the app starts, prints each screen's visible texts and
 * saves a picture of it under target/screens. A new install goes through Welcome, continuing as a
 * guest; then the app is started again on the same data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Shared by both launches, so picture files stay numbered in order across the whole run.
     */
    private int screens;
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Test
    public void run() throws IOException {
        // The server has to be running before the first activity is built, because the app may
        // call it at once.
        Runs.server();
        System.out.println("== first start");
        // The class to build is given directly; the launcher intent supplies the action and
        // categories the activity receives.
        follow(start(MainActivity.class, launcher()));
        System.out.println("== second start, same data");
        follow(start(MainActivity.class, launcher()));
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Shows each activity started after this one until the app stops starting new ones. */
    private void follow(Activity activity) throws IOException {
        show(activity);
        while (true) {
            // A condition that is already true makes idleUntil run exactly one 20 ms step of the
            // main looper, letting posted work and the next start request happen.
            Runs.idleUntil(() -> true);
            // Takes one recorded start request; null means the app has started nothing new, which
            // ends the walk.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) return;
            // An implicit intent, such as a browser view, has no component, so it is logged and
            // skipped rather than built.
            if (next.getComponent() == null) {
                System.out.println("-- outside the app: " + next.getAction());
                continue;
            }
            Activity started = start(activityClass(next), next);
            show(started);
            if (started instanceof WelcomeActivity) {
                System.out.println("-- tap: " + ((TextView) started.findViewById(R.id.btn_continue)).getText());
                // The tap starts the next activity, which the following pass of the loop picks up.
                started.findViewById(R.id.btn_continue).performClick();
            }
        }
    }

    /** Starts an activity as the system would, and ends those that finished meanwhile. */
    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        Runs.idleUntil(() -> true);
        // Iterates over a copy, so removing finished controllers does not break the loop.
        for (ActivityController<? extends Activity> running : new ArrayList<>(open)) {
            if (running.get().isFinishing()) {
                running.pause().stop().destroy();
                open.remove(running);
            }
        }
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component's class name is loaded by reflection. A missing class becomes an
            // unchecked exception, so the test fails instead of needing a throws clause.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws IOException {
        Runs.idleUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("[" + name + "] " + String.join(" | ", texts));
        // Texts are printed even without a size, but createBitmap rejects a zero width or height,
        // so no picture is saved until layout has measured the window.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Pre-incrementing starts numbering at 1. For example, the third screen shown, a
        // WelcomeActivity, becomes 03-WelcomeActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getPath());
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) return;
        // Empty TextViews, buttons included, are left out; texts come in depth-first layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
