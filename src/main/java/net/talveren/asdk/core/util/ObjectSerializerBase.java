/*
 * Two-way conversion contract with checked failures; deserializeUnchecked wraps those failures for
 * callers that cannot handle a checked exception.
 */
package net.talveren.asdk.core.util;

/**
 * Converts objects of type T to a serialized form R and back.
 */
public abstract class ObjectSerializerBase<T, R> {

    public abstract R serialize(T object) throws ObjectSerializerException;

    public abstract T deserialize(R raw) throws ObjectSerializerException;

    /**
     * Like {@link #deserialize}, for input that is known to be well formed: a failure is rethrown
     * as an IllegalArgumentException.
     */
    public T deserializeUnchecked(R raw) {
        try {
            return deserialize(raw);
        }
        catch (ObjectSerializerException e) {
            // The original exception stays available as the cause.
            throw new IllegalArgumentException(e);
        }
    }
}
