package gov.weltevel.startsimple.libs;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Day strings ("yyyy-MM-dd", the format of completedOn, selectedOn and earnedOn) and Monday to
 * Sunday weeks, in the local zone.
 */
public final class DateHelper {
    private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("yyyy-MM-dd");

    private DateHelper() {
    }

    public static String dateString(DateTime date) {
        return DAY.print(date);
    }

    public static DateTime stringDate(String date) {
        return DAY.parseDateTime(date);
    }

    /** The seven start-of-day times of the week holding the date, Monday first. */
    public static List<DateTime> week(DateTime date) {
        DateTime monday = date.withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
        List<DateTime> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            days.add(monday.plusDays(i));
        }
        return days;
    }

    public static List<String> stringWeek(DateTime date) {
        List<String> days = new ArrayList<>();
        for (DateTime day : week(date)) {
            days.add(dateString(day));
        }
        return days;
    }
}
