/*
 * Robolectric tests of the first launch and of the dashboard's goals tab moving between days. The
 * first test follows MainActivity to WelcomeActivity to DashboardActivity by clicking. The second
 * uses a guest dashboard and the day buttons, and reads row text through the texts helper.
 */
package gov.weltevel.startsimple.ui.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startServer() {
        Runs.server();
    }

    /**
     * Reads, in order, the text of the view with the given id from each laid-out child. Every
     * child must hold a TextView with that id.
     */
    private static List<String> texts(RecyclerView recycler, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void aNewInstallGoesThroughWelcomeAsAGuestToTheDashboardsFoodGroups() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WelcomeActivity welcome = Runs.next(WelcomeActivity.class);

        welcome.findViewById(R.id.btn_continue).performClick();
        DashboardActivity dashboard = Runs.next(DashboardActivity.class);

        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        // The five food-group rows appear in this fixed order.
        Runs.idleUntil(() -> recycler.getChildCount() == 5);
        assertEquals(List.of("Fruits", "Vegetables", "Grains", "Protein Foods", "Dairy"), texts(recycler, R.id.text_title));
    }

    @Test
    public void theGoalsTabShowsTheGoalsOfTheDayChosen() {
        DashboardActivity dashboard = Runs.guestDashboard();
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        // Pick-for-me fills today's goals, so the fruits row changes from a prompt to pick into a
        // prompt to view.
        dashboard.findViewById(R.id.btn_pick).performClick();
        Runs.idleUntil(() -> texts(recycler, R.id.text_subtitle).get(0).equals("View your fruits goals"));
        TextView date = dashboard.findViewById(R.id.text_date);
        assertEquals("Today", date.getText().toString());

        // goals are chosen from today on, so the day before has none
        dashboard.findViewById(R.id.btn_previous).performClick();
        Runs.idleUntil(() -> date.getText().toString().equals("Yesterday"));
        Runs.idleUntil(() -> texts(recycler, R.id.text_subtitle).get(0).equals("Pick a fruits goal"));

        // Moving forward returns to today, where the fifth row, dairy, also has goals.
        dashboard.findViewById(R.id.btn_next).performClick();
        Runs.idleUntil(() -> texts(recycler, R.id.text_subtitle).get(4).equals("View your dairy goals"));
        assertEquals("Today", date.getText().toString());
    }
}
