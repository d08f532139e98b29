/*
 * Static bridge so Java code can use Kotlin's isBlank check.
 */
package app.text;

import kotlin.text.StringsKt;

public final class StringUtils {
    // True when the text is empty or only white space.
    public static boolean isBlank(String value) {
        return StringsKt.isBlank(value);
    }
}
