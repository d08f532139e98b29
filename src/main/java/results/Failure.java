/*
 * Wraps the exception so a result can be told apart by instanceof.
 */
package results;

// The result of a step that threw.
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
