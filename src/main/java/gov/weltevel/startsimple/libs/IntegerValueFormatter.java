package gov.weltevel.startsimple.libs;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Bar values are goal counts, shown as whole numbers.
 */
public class IntegerValueFormatter extends ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.valueOf((int) value);
    }
}
