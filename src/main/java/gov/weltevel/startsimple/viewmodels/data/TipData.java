package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Tip;

/**
 * A tip page and whether the user has it among their favorites.
 */
public class TipData {
    public final Tip tip;
    public final boolean isFavorite;

    public TipData(Tip tip, boolean isFavorite) {
        this.tip = tip;
        this.isFavorite = isFavorite;
    }
}
