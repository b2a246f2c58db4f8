/*
 * Forms date strings for June 2 and June 30 of the year current at class load.
 */
package gov.weltevel.startsimple.libs;

import org.joda.time.LocalDate;

public class Config {
    public static final String YEAR = String.valueOf(LocalDate.now().getYear());
    public static final String BIRTHDAY = Config.YEAR + "-06-02";
    public static final String BIRTHDAY_END = Config.YEAR + "-06-30";
}
