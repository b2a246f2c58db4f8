package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.FoodGroup;

/**
 * A food group in Favorite Tips, with the number of saved tips.
 */
public class FoodGroupTipsData {
    public final FoodGroup foodGroup;
    public final int tips;

    public FoodGroupTipsData(FoodGroup foodGroup, int tips) {
        this.foodGroup = foodGroup;
        this.tips = tips;
    }
}
