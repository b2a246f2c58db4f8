/*
 * Describes one of five food groups by its type string, and maps that type to display text,
 * colors, drawable resources, a recipe link and a Wear data map. Each mapping is a switch over the
 * same five constants. foodGroups builds one instance per type in the fixed order of
 * foodGroupTypes, and that same order gives index its value. An unknown type falls through every
 * switch to a fallback chosen per method. A null type makes any of the switch methods throw
 * NullPointerException, since Java cannot switch on a null String.
 */
package gov.weltevel.startsimple.models;

import com.google.android.gms.wearable.DataMap;

import gov.weltevel.startsimple.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FoodGroup {

    /**
     * These strings are the only values the switches below recognise, and dataMap sends them as
     * the "id" value.
     */
    public static final String FRUITS = "fruits";
    public static final String VEGETABLES = "vegetables";
    public static final String GRAINS = "grains";
    public static final String PROTEIN_FOODS = "protein_foods";
    public static final String DAIRY = "dairy";
    /**
     * Set once in the constructor; every method derives its answer from this value alone.
     */
    public final String foodGroupType;

    /**
     * Order matters: foodGroups returns groups in this order and index reports positions in it, so
     * reordering changes both.
     */
    private static final String[] foodGroupTypes = {
        FRUITS,
        VEGETABLES,
        GRAINS,
        PROTEIN_FOODS,
        DAIRY,
    };

    /**
     * The type is stored without validation; a value outside the five constants still builds an
     * object and only gets the fallbacks.
     */
    public FoodGroup(@FoodGroupType String type) {
        this.foodGroupType = type;
    }

    /**
     * Source retention means the annotation is discarded at compile time; it only marks parameters
     * meant to hold one of the constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FoodGroupType {}

    /**
     * Returns a new list of new instances on every call, so callers may change it without
     * affecting other callers.
     */
    public static List<FoodGroup> foodGroups() {
        List<FoodGroup> result = new ArrayList<>();
        for (@FoodGroupType String type : foodGroupTypes) {
            result.add(new FoodGroup(type));
        }
        return result;
    }

    public int index() {
        // Finds the position by equals on the wrapped array, for example GRAINS gives 2; an
        // unknown or null type gives -1.
        return Arrays.asList(foodGroupTypes).indexOf(foodGroupType);
    }

    public String title() {
        // Plural display name; unknown types fall back to an empty string.
        switch (foodGroupType) {
            case FRUITS:
                return "Fruits";
            case VEGETABLES:
                return "Vegetables";
            case GRAINS:
                return "Grains";
            case PROTEIN_FOODS:
                return "Protein Foods";
            case DAIRY:
                return "Dairy";
        }
        return "";
    }

    /**
     * Differs from title only in using the singular "Fruit" and "Vegetable" for the first two
     * groups.
     */
    public String tip() {
        switch (foodGroupType) {
            case FRUITS:
                return "Fruit";
            case VEGETABLES:
                return "Vegetable";
            case GRAINS:
                return "Grains";
            case PROTEIN_FOODS:
                return "Protein Foods";
            case DAIRY:
                return "Dairy";
        }
        return "";
    }

    public String tagline() {
        switch (foodGroupType) {
            case FRUITS:
                return "Focus on whole fruits";
            case VEGETABLES:
                return "Vary your veggies";
            case GRAINS:
                return "Make half your grains whole grains";
            case PROTEIN_FOODS:
                return "Vary your protein routine";
            case DAIRY:
                return "Move to low-fat or fat-free dairy milk or yogurt (or lactose-free dairy or fortified soy versions)";
        }
        return "";
    }

    /**
     * Prompt text shown when the group has no goal chosen yet; full below gives the matching text
     * once goals exist.
     */
    public String empty() {
        switch (foodGroupType) {
            case FRUITS:
                return "Pick a fruits goal";
            case VEGETABLES:
                return "Pick a vegetables goal";
            case GRAINS:
                return "Pick a grains goal";
            case PROTEIN_FOODS:
                return "Pick a protein foods goal";
            case DAIRY:
                return "Pick a dairy goal";
        }
        return "";
    }

    public String full() {
        switch (foodGroupType) {
            case FRUITS:
                return "View your fruits goals";
            case VEGETABLES:
                return "View your vegetables goals";
            case GRAINS:
                return "View your grains goals";
            case PROTEIN_FOODS:
                return "View your protein foods goals";
            case DAIRY:
                return "View your dairy goals";
        }
        return "";
    }

    /**
     * Opaque colors in #RRGGBB form; unknown types get #195F7C.
     */
    public String color() {
        switch (foodGroupType) {
            case FRUITS:
                return "#D71D24";
            case VEGETABLES:
                return "#00843D";
            case GRAINS:
                return "#E7731F";
            case PROTEIN_FOODS:
                return "#5F4894";
            case DAIRY:
                return "#3C84C5";
        }
        return "#195F7C";
    }

    /**
     * Same RGB as color with the alpha byte 0x33 in front (51 of 255, about 20 percent opacity),
     * in #AARRGGBB form. The fallback is the opaque six-digit #195F7C with no alpha byte.
     */
    public String lightColor() {
        switch (foodGroupType) {
            case FRUITS:
                return "#33D71D24";
            case VEGETABLES:
                return "#3300843D";
            case GRAINS:
                return "#33E7731F";
            case PROTEIN_FOODS:
                return "#335F4894";
            case DAIRY:
                return "#333C84C5";
        }
        return "#195F7C";
    }

    /**
     * Returns an Android drawable resource id; unknown types get the goals header.
     */
    public int headerImage() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.header_fruits;
            case VEGETABLES:
                return R.drawable.header_vegetables;
            case GRAINS:
                return R.drawable.header_grains;
            case PROTEIN_FOODS:
                return R.drawable.header_protein_foods;
            case DAIRY:
                return R.drawable.header_dairy;
        }
        return R.drawable.header_goals;
    }

    /**
     * Unknown types fall back to the progress header rather than a bar image.
     */
    public int tipHeaderImage() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.bar_fruits;
            case VEGETABLES:
                return R.drawable.bar_vegetables;
            case GRAINS:
                return R.drawable.bar_grains;
            case PROTEIN_FOODS:
                return R.drawable.bar_protein_foods;
            case DAIRY:
                return R.drawable.bar_dairy;
        }
        return R.drawable.header_progress;
    }

    /**
     * Unknown types fall back to the empty plate.
     */
    public int plateImage() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.plate_fruits;
            case VEGETABLES:
                return R.drawable.plate_vegetables;
            case GRAINS:
                return R.drawable.plate_grains;
            case PROTEIN_FOODS:
                return R.drawable.plate_protein_foods;
            case DAIRY:
                return R.drawable.plate_dairy;
        }
        return R.drawable.plate_empty;
    }

    /**
     * The plate_empty fallback is shared with both circle image methods below.
     */
    public int popupImage() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.popup_fruits;
            case VEGETABLES:
                return R.drawable.popup_vegetables;
            case GRAINS:
                return R.drawable.popup_grains;
            case PROTEIN_FOODS:
                return R.drawable.popup_protein_foods;
            case DAIRY:
                return R.drawable.popup_dairy;
        }
        return R.drawable.plate_empty;
    }

    public int circleImageOff() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.food_group_circle_fruits_off;
            case VEGETABLES:
                return R.drawable.food_group_circle_vegetables_off;
            case GRAINS:
                return R.drawable.food_group_circle_grains_off;
            case PROTEIN_FOODS:
                return R.drawable.food_group_circle_protein_foods_off;
            case DAIRY:
                return R.drawable.food_group_circle_dairy_off;
        }
        return R.drawable.plate_empty;
    }

    /**
     * Mirrors circleImageOff, picking the "on" variant of each group's circle.
     */
    public int circleImageOn() {
        switch (foodGroupType) {
            case FRUITS:
                return R.drawable.food_group_circle_fruits_on;
            case VEGETABLES:
                return R.drawable.food_group_circle_vegetables_on;
            case GRAINS:
                return R.drawable.food_group_circle_grains_on;
            case PROTEIN_FOODS:
                return R.drawable.food_group_circle_protein_foods_on;
            case DAIRY:
                return R.drawable.food_group_circle_dairy_on;
        }
        return R.drawable.plate_empty;
    }

    /**
     * The five links differ only in the trailing filter number.
     */
    public String recipeUrl() {
        switch (foodGroupType) {
            case FRUITS:
                return "http://www.myplate.gov/myplatekitchen/recipes?f%5B0%5D=food_groups%3A88";
            case VEGETABLES:
                return "http://www.myplate.gov/myplatekitchen/recipes?f%5B0%5D=food_groups%3A91";
            case GRAINS:
                return "http://www.myplate.gov/myplatekitchen/recipes?f%5B0%5D=food_groups%3A97";
            case PROTEIN_FOODS:
                return "http://www.myplate.gov/myplatekitchen/recipes?f%5B0%5D=food_groups%3A100";
            case DAIRY:
                return "http://www.myplate.gov/myplatekitchen/recipes?f%5B0%5D=food_groups%3A108";
        }
        // Unlike the text methods, this fallback is null rather than an empty string, so callers
        // must check before opening the link.
        return null;
    }

    /**
     * Builds a fresh Wearable DataMap with keys id, title, color and lightColor; a receiver must
     * read those exact keys. For an unknown type it carries the empty title and the fallback
     * colors.
     */
    public DataMap dataMap() {
        DataMap map = new DataMap();
        map.putString("id", foodGroupType);
        map.putString("title", title());
        map.putString("color", color());
        map.putString("lightColor", lightColor());
        return map;
    }
}
