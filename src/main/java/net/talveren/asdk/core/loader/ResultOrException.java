/*
 * Wraps one load's outcome in an immutable object that holds exactly one of a result or an
 * exception.
 */
package net.talveren.asdk.core.loader;

/**
 * The outcome of a load: either a result or the exception that prevented it. {@link #hasResult()}
 * tells which of the two getters is meaningful.
 */
public class ResultOrException<R, E extends Exception> {

    private final R result;
    private final E exception;
    /**
     * Kept apart from the two values so that a null result still counts as a result.
     */
    private final boolean hasResult;

    public ResultOrException(R result) {
        this.result = result;
        this.exception = null;
        this.hasResult = true;
    }

    /**
     * Given a literal null, both constructors apply, so such a call needs a cast to choose one.
     */
    public ResultOrException(E exception) {
        this.result = null;
        this.exception = exception;
        this.hasResult = false;
    }

    public boolean hasResult() {
        return hasResult;
    }

    public R getResult() {
        return result;
    }

    public E getException() {
        return exception;
    }
}
