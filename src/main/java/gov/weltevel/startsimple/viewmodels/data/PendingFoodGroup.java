package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.FoodGroup;

/**
 * A food group waiting to be opened (null when none).
 */
public class PendingFoodGroup {
    public final FoodGroup foodGroup;

    public PendingFoodGroup(FoodGroup foodGroup) {
        this.foodGroup = foodGroup;
    }
}
