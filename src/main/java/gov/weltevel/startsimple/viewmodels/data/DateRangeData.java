package gov.weltevel.startsimple.viewmodels.data;

import org.joda.time.DateTime;

/**
 * A progress range: its type and, for custom ranges, its first and last day.
 */
public class DateRangeData {
    public final int dateRangeType;
    public final DateTime startDate;
    public final DateTime endDate;

    public DateRangeData(int dateRangeType, DateTime startDate, DateTime endDate) {
        this.dateRangeType = dateRangeType;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
