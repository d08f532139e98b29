/*
 * Turns a step's Throwable into a Failure after logging it under the service's tag, so
 * Results.exceptionOrNull can pick the error out later.
 */
package errors;

import android.util.Log;

import kotlin.ExceptionsKt;

import results.Failure;

public final class ErrorLogger {
    public static String stackTraceString(Throwable error) {
        return ExceptionsKt.stackTraceToString(error);
    }

    // Logs the error and returns it as a Failure, the result of the step that threw.
    public static Failure log(Throwable error) {
        Log.w("MaomaoVpnService", "step failed", error);
        return new Failure(error);
    }
}
