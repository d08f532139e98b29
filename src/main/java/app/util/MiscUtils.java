/*
 * Static helpers: one reads a file as UTF-8 through Kotlin's file extension, and one parses
 * version text into an ApiVersion.
 */
package app.util;

import app.version.ApiVersion;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class MiscUtils {
    /**
     * Groups 1 to 3 are the numbers. Group 4 is the dash with the description, and group 5 is the
     * description alone.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-(.+))?");

    // Reads the whole file as UTF-8; throws when it cannot be read.
    public static String readText(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    // "major.minor.patch" with an optional "-description"; any other text gives null.
    public static ApiVersion parseVersion(String text) {
        Matcher matcher = VERSION.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        // For "1.2.3-alpha" the description is "alpha". Without a dash group 5 is null and the
        // description falls back, so it is never null.
        String description = matcher.group(5) != null ? matcher.group(5) : "";
        // \d+ accepts any number of digits, so a number beyond int range makes parseInt throw
        // NumberFormatException instead of returning null.
        return new ApiVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), description);
    }
}
