/*
 * A Tape queue converter that stores each object as UTF-8 JSON bytes and reads them back into the
 * one class given at construction.
 */
package gov.weltevel.startsimple.analytics;

import com.google.gson.Gson;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stores queued objects as JSON in the queue file.
 */
class GsonConverter<T> implements ObjectQueue.Converter<T> {
    private final Gson gson;
    private final Class<T> type;

    GsonConverter(Gson gson, Class<T> type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public T from(byte[] bytes) {
        return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    @Override
    public void toStream(T object, OutputStream bytes) throws IOException {
        Writer writer = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        gson.toJson(object, writer);
        // Pushes the writer's buffered characters into the stream without closing it, since the
        // stream belongs to the queue; without the flush the JSON could stay in the writer's
        // buffer.
        writer.flush();
    }
}
