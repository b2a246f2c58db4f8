/*
 * Robolectric tests of the tip pager for a goal and of favorite tips. openTips builds a guest
 * dashboard and then TipActivity with the goal id as an extra, and currentPage finds the view of
 * the page the pager is showing. The favorites test follows a tip from the pager into the
 * favorites list and its food group, then removes it there. It ends by checking the store.
 */
package gov.weltevel.startsimple.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A goal's tips, page by page, and the favorites kept from them. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
    private SSApplication app;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The dashboard is built first, then the tip screen for the goal id given in the extra.
     */
    private TipActivity openTips(String goalId) {
        Runs.guestDashboard();
        return Robolectric.buildActivity(TipActivity.class, new Intent(app, TipActivity.class)
                .putExtra("gov.weltevel.startsimple.goal", goalId)).setup().get();
    }

    /**
     * ViewPager2 keeps its pages in a RecyclerView that is its first child, and the holder for the
     * current item is read from it. The current page must therefore already be laid out.
     */
    private static View currentPage(TipActivity tips) {
        ViewPager2 pager = tips.findViewById(R.id.pager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    @Test
    public void aGoalsTipsArePagedThrough() {
        TipActivity tips = openTips("fruits-1");
        TextView page = tips.findViewById(R.id.text_page);
        TextView goal = tips.findViewById(R.id.text_goal);
        // fruits-1 has two tips. The page label, goal title and tip text are checked on the first
        // tip, then btn_right moves to the second.
        Runs.idleUntil(() -> page.getText().toString().equals("Tip 1 of 2"));
        assertEquals("Eat a piece of fruit at breakfast", goal.getText().toString());
        assertEquals("Slice a banana over your cereal.",
                ((TextView) currentPage(tips).findViewById(R.id.text_tip)).getText().toString());

        tips.findViewById(R.id.btn_right).performClick();
        Runs.idleUntil(() -> page.getText().toString().equals("Tip 2 of 2"));
        assertEquals("Keep a bowl of fruit on the table.",
                ((TextView) currentPage(tips).findViewById(R.id.text_tip)).getText().toString());
    }

    @Test
    public void aFavoriteTipIsKeptUnderItsFoodGroupUntilRemovedThere() {
        TipActivity tips = openTips("vegetables-2");
        // Waiting for any page label means the tips have loaded before the favorite button is
        // pressed. The confirm dialog's positive button saves the tip and opens
        // FavoriteTipsActivity.
        Runs.idleUntil(() -> ((TextView) tips.findViewById(R.id.text_page)).getText().length() > 0);
        currentPage(tips).findViewById(R.id.btn_favorite).performClick();
        Runs.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        FavoriteTipsActivity favorites = Runs.next(FavoriteTipsActivity.class);
        RecyclerView groups = favorites.findViewById(R.id.recycler);
        // The five group rows show counts. The second row, vegetables, reads "1 tip" and the first
        // reads "0 tips", which covers both the singular and the plural wording.
        Runs.idleUntil(() -> groups.getChildCount() == 5);
        assertEquals("1 tip", ((TextView) groups.getChildAt(1).findViewById(R.id.text_subtitle)).getText().toString());
        assertEquals("0 tips", ((TextView) groups.getChildAt(0).findViewById(R.id.text_subtitle)).getText().toString());

        // Opening the vegetables row lists its one saved tip.
        groups.getChildAt(1).performClick();
        FoodGroupFavoritesActivity vegetables = Runs.next(FoodGroupFavoritesActivity.class);
        RecyclerView saved = vegetables.findViewById(R.id.recycler);
        Runs.idleUntil(() -> saved.getChildCount() == 1);
        assertEquals("Roast a vegetable you have not had before.",
                ((TextView) saved.getChildAt(0).findViewById(R.id.text_tip)).getText().toString());

        saved.getChildAt(0).findViewById(R.id.btn_favorite).performClick();
        // The earlier favorite prompt can still be the latest dialog, so the wait also requires a
        // showing dialog before the removal is confirmed.
        Runs.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal must empty both the list and the store's favorites for the user.
        Runs.idleUntil(() -> saved.getChildCount() == 0);
        assertTrue(app.repository().store().favorites(app.preferences().userId()).isEmpty());
    }
}
