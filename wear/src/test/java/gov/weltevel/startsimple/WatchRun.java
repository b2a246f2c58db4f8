/*
 * Runs the watch app through one scripted session under Robolectric with native graphics, printing
 * what each screen shows. It launches from the package's launch intent, prints what the watch put,
 * plays the phone's answer, then clicks the first group and the second goal. Next it puts a badge
 * and polls until an activity is started. show prints a screen's visible texts, found by collect,
 * and draws its decor view to a numbered PNG; screens counts those files.
 */
package gov.weltevel.startsimple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The watch's start command (README): starts the watch app from its launcher, plays the phone's
 * answer, opens the first food group, taps a goal and delivers an earned badge, printing each
 * screen's visible texts and saving a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchRun {
    /**
     * Increased before each file is named, so the first picture is 01-MainActivity.png.
     */
    private int screens;

    @Test
    public void run() throws IOException, InterruptedException {
        Phone phone = new Phone();
        // Starting from the launcher intent exercises the same entry point a user's tap would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        // By now the Phone listener holds whatever the watch put when it started.
        System.out.println("-- watch asked the phone: " + phone.paths);
        System.out.println("-- phone answers with today's goals");
        Phone.sendData(Phone.today());
        idle();
        show(main);

        ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The click only records the intent on the shadow, so the next activity has to be built
        // from it explicitly.
        FoodGroupActivity group = Robolectric.buildActivity(FoodGroupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        show(group);

        System.out.println("-- tap: the second goal");
        ((RecyclerView) group.findViewById(R.id.recycler)).getChildAt(2).performClick();
        idle();
        // The last recorded entry is the watch's put for this tap.
        System.out.println("-- sent to the phone: " + phone.paths.get(phone.paths.size() - 1)
                + " " + phone.maps.get(phone.maps.size() - 1).getString("goal"));

        System.out.println("-- phone: a badge is earned");
        Bitmap image = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFE7731F);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Phone.earnBadge("First Step", png.toByteArray());
        Intent shown = null;
        // Polls up to 100 times at 20 ms each, roughly two seconds. Sleeping lets work off the
        // main thread progress, and idle runs whatever it has posted.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            idle();
            shown = shadowOf(group).getNextStartedActivity();
        }
        // If no activity starts within the limit, the badge screen is skipped and the run still
        // ends normally.
        if (shown != null) show(Robolectric.buildActivity(BadgeActivity.class, shown).setup().get());
        phone.stop();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs tasks due by then, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void show(Activity activity) throws IOException {
        idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("[" + name + "] " + String.join(" | ", texts));
        // A zero width or height cannot back a bitmap, so only the texts are printed.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The two-digit counter keeps files in run order, for example 02-FoodGroupActivity.png for
        // the second screen.
        File file = new File(dir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getPath());
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) return;
        // Texts are gathered depth first in child order; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
