/*
 * Converts Date values to and from JSON strings in one fixed UTC pattern for Gson, with one
 * formatter shared by both directions.
 */
package gov.weltevel.startsimple.services.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates travel as UTC ISO-8601 with milliseconds, e.g. 2024-01-31T12:34:56.789Z.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private final DateFormat dateFormat;

    public GsonUTCDateAdapter() {
        // The Z is quoted, so it is matched as a literal letter, not read as a zone; Locale.US
        // keeps the output the same on any device locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this the device time zone would be used, shifting each date while still printing
        // Z.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * SimpleDateFormat keeps mutable state while it works, so both methods are synchronized to
     * share it across threads.
     */
    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            return dateFormat.parse(json.getAsString());
        } catch (ParseException e) {
            // Rethrown so Gson reports the bad date as a JSON error.
            throw new JsonParseException(e);
        }
    }
}
