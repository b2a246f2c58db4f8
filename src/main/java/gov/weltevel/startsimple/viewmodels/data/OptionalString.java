package gov.weltevel.startsimple.viewmodels.data;

/**
 * A string that may be null, for streams that cannot carry null.
 */
public class OptionalString {
    public final String value;

    public OptionalString(String value) {
        this.value = value;
    }
}
