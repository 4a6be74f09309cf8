/*
 * Turns EventDetails into UTF-8 JSON bytes and back with a Gson instance passed in by the caller,
 * so the details can travel as an Intent byte-array extra. Failures come out as
 * ObjectSerializerException.
 */
package net.talveren.asdk.core.calendar;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.util.ObjectSerializerBase;
import net.talveren.asdk.core.util.ObjectSerializerException;
import com.google.gson.Gson;

public class EventDetailsByteArraySerializer extends ObjectSerializerBase<EventDetails, byte[]> {

    private final Gson gson;
    
    public EventDetailsByteArraySerializer(Gson gson) {
        this.gson = gson;
    }

    @Override
    public byte[] serialize(EventDetails object) throws ObjectSerializerException {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below exists only
            // to satisfy the checked exception.
            return gson.toJson(object).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new ObjectSerializerException(e);
        }
    }

    @Override
    public EventDetails deserialize(byte[] raw) throws ObjectSerializerException {
        try {
            // Any failure is wrapped, including malformed JSON and a null array, which makes the
            // ByteArrayInputStream constructor throw.
            return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(raw), "UTF-8"), EventDetails.class);
        }
        catch (Exception e) {
            throw new ObjectSerializerException(e);
        }
    }

}
