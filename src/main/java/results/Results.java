/*
 * Any result that is not a Failure, null included, counts as a value and gives null.
 */
package results;

public final class Results {
    // The error of a failed result, or null for a value.
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
