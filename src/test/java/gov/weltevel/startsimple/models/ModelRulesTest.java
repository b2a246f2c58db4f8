/*
 * Checks plain model rules with no database or server. It covers the fixed food-group order and
 * the fallbacks for an unknown type, and how a Challenge combines date and time strings into
 * start, end and active moments. It also covers how a minimum app version compares with the
 * installed one. Each test builds its models directly and only reads derived values.
 */
package gov.weltevel.startsimple.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.wearable.DataMap;

import gov.weltevel.startsimple.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void foodGroupsComeInFixedOrderAndUnknownTypesFallBack() {
        List<String> types = new ArrayList<>();
        for (FoodGroup group : FoodGroup.foodGroups()) {
            types.add(group.foodGroupType);
            // index() must equal the position in foodGroups(), so the loop checks order and index
            // together; dairy, for example, is fifth with index 4.
            assertEquals(types.size() - 1, group.index());
        }
        assertEquals(List.of("fruits", "vegetables", "grains", "protein_foods", "dairy"), types);

        FoodGroup dairy = new FoodGroup(FoodGroup.DAIRY);
        assertEquals(R.drawable.plate_dairy, dairy.plateImage());
        assertEquals("#333C84C5", dairy.lightColor());
        DataMap map = dairy.dataMap();
        assertEquals("dairy", map.getString("id"));
        assertEquals("Dairy", map.getString("title"));

        // A type outside the five falls back to index -1, an empty title, a default color,
        // placeholder images and no recipe URL.
        FoodGroup unknown = new FoodGroup("sweets");
        assertEquals(-1, unknown.index());
        assertEquals("", unknown.title());
        assertEquals("#195F7C", unknown.color());
        assertEquals(R.drawable.plate_empty, unknown.plateImage());
        assertEquals(R.drawable.header_goals, unknown.headerImage());
        assertNull(unknown.recipeUrl());
    }

    @Test
    public void challengeTimesComeFromDayAndTimePairs() {
        Challenge challenge = new Challenge();
        // A new Challenge has no dates, so it has no start and counts as neither active nor ended.
        assertEquals(Challenge.UNDEFINED, challenge.challengeType);
        assertNull(challenge.startsAt());
        assertFalse(challenge.isActive());
        assertFalse(challenge.hasEnded());

        LocalDateTime now = new LocalDateTime();
        // The challenge starts in two days and ended yesterday, so it has ended but has not
        // started and is not active.
        challenge.startsOn = now.plusDays(2).toString("yyyy-MM-dd");
        challenge.startTime = "09:30:00";
        challenge.endsOn = now.minusDays(1).toString("yyyy-MM-dd");
        challenge.endTime = "21:00:00";
        assertFalse(challenge.hasStarted());
        assertFalse(challenge.isActive());
        assertTrue(challenge.hasEnded());

        // an active moment in the past makes it active before it starts
        challenge.activeOn = now.minusDays(1).toString("yyyy-MM-dd");
        challenge.activeTime = "08:00:00";
        assertTrue(challenge.isActive());
        // startsAt joins startsOn and startTime, giving two days ahead at 09:30; activeOn does not
        // change it.
        assertEquals(now.plusDays(2).toLocalDate().toLocalDateTime(new LocalTime(9, 30)),
                challenge.startsAt());
    }

    @Test
    public void anUpdateIsNeededOnlyBelowTheMinimumVersion() {
        Application app = RuntimeEnvironment.getApplication(); // installed version 1.0.0
        Challenge challenge = new Challenge();
        assertFalse(challenge.needsAppUpdate(app));
        challenge.minimumAppVersion = "1.0.1";
        assertTrue(challenge.needsAppUpdate(app));
        // "1" is not lower than 1.0.0, so a shorter version that matches in the parts it gives
        // does not ask for an update.
        challenge.minimumAppVersion = "1";
        assertFalse(challenge.needsAppUpdate(app));
        challenge.minimumAppVersion = "0.9.9";
        assertFalse(challenge.needsAppUpdate(app));
    }
}
