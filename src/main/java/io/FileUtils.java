/*
 * Stream helpers: writeText writes text in the given charset and leaves the stream open, and
 * closeSuppressed closes after an error without letting close hide that error.
 */
package io;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class FileUtils {
    public static void writeText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }

    // Closes the stream after an error; an error from close is added to it as suppressed.
    public static void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // Catching Throwable keeps the first error as the one thrown; addSuppressed throws
            // IllegalArgumentException if closeError is the cause itself.
            cause.addSuppressed(closeError);
        }
    }
}
