/*
 * Checks the watch app's screens against data the Phone helper puts, using Robolectric. Activities
 * are started through start, which keeps their controllers so tearDown can pause them and then
 * unregister the phone. openFruits plays today's answer on the main screen and opens the first
 * group from it. The tests cover the request made at start, the group list with its counts, a
 * group's goals or its empty state, the put that a tap sends, and the badge screen.
 */
package gov.weltevel.startsimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.models.FoodGroup;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh listener with empty paths and
     * maps.
     */
    private final Phone phone = new Phone();
    private final List<ActivityController<?>> open = new ArrayList<>();

    @After
    public void tearDown() {
        // Activities are paused before the listener goes, so no open screen outlives the test.
        for (ActivityController<?> controller : open) controller.pause();
        phone.stop();
    }

    /**
     * setup drives the activity through create, start and resume. The controller is kept so
     * tearDown can pause it.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Reads the TextView with the given id from each row, in child order. Only rows currently
     * attached as child views are counted.
     */
    private static List<String> texts(RecyclerView recycler, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private FoodGroupActivity openFruits() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Phone.sendData(Phone.today());
        idle();
        ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The click only records the intent, so FoodGroupActivity is built from it here.
        Intent opened = shadowOf(main).getNextStartedActivity();
        return start(FoodGroupActivity.class, opened);
    }

    @Test
    public void theWatchAsksThePhoneAndListsTheFiveFoodGroupsWithTodaysCounts() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idle();
        // The first put the watch makes on start is its request for data.
        assertEquals(WearableConstants.REQUEST_DATA_PATH, phone.paths.get(0));

        Phone.sendData(Phone.today());
        idle();
        RecyclerView groups = main.findViewById(R.id.recycler);
        assertEquals(List.of("Fruits", "Vegetables", "Grains", "Protein Foods", "Dairy"), texts(groups, R.id.text_title));
        // Fruits, with two goals of which one is done, shows "2". Groups without goals show a
        // dash.
        assertEquals(List.of("2", "—", "—", "—", "—"), texts(groups, R.id.text_complete));
    }

    @Test
    public void aGroupShowsItsGoalsOrThatItHasNone() {
        FoodGroupActivity fruits = openFruits();
        idle();
        RecyclerView goals = fruits.findViewById(R.id.recycler);
        // Two goals give three rows, and the first goal's title sits in row 1.
        assertEquals(3, goals.getChildCount());
        assertEquals("Eat a piece of fruit at breakfast",
                ((TextView) goals.getChildAt(1).findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, fruits.findViewById(R.id.view_no_goals).getVisibility());

        // Index 4 of today() is dairy, which has no goals. It is passed straight in as the
        // "food_group" extra, bypassing the main screen.
        FoodGroup dairy = new FoodGroup(Phone.today().get(4));
        FoodGroupActivity empty = start(FoodGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FoodGroupActivity.class).putExtra("food_group", dairy));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.view_no_goals).getVisibility());
    }

    @Test
    public void tappingAGoalSendsItsCompletionToThePhone() {
        FoodGroupActivity fruits = openFruits();
        idle();
        ((RecyclerView) fruits.findViewById(R.id.recycler)).getChildAt(2).performClick();
        idle();
        // Earlier puts, such as the request at start, are also recorded, so the tap's put is the
        // last entry.
        int last = phone.paths.size() - 1;
        assertEquals(WearableConstants.COMPLETE_GOAL_PATH, phone.paths.get(last));
        // fruits-2 was the goal not yet done, and it sits in row 2.
        assertEquals("fruits-2", phone.maps.get(last).getString("goal"));
    }

    @Test
    public void anEarnedBadgeOpensTheBadgeScreen() throws InterruptedException {
        FoodGroupActivity fruits = openFruits();
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Phone.earnBadge("First Step", png.toByteArray());

        Intent shown = null;
        // the badge is read off the main thread
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            idle();
            shown = shadowOf(fruits).getNextStartedActivity();
        }
        // Null here means no activity started within about two seconds of the badge being put.
        assertNotNull(shown);
        BadgeActivity badge = start(BadgeActivity.class, shown);
        assertEquals("First Step", ((TextView) badge.findViewById(R.id.text_name)).getText().toString());
    }
}
