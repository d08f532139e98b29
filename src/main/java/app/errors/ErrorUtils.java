/*
 * Static bridges to Kotlin's standard library for Java callers: wrapping an error as a Result
 * failure, and rendering a stack trace as text.
 */
package app.errors;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

public final class ErrorUtils {
    // A kotlin.Result.Failure holding the error.
    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    public static String stackTraceToString(Throwable error) {
        return ExceptionsKt.stackTraceToString(error);
    }
}
