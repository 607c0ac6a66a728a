/*
 * Routes tagged messages to Android logcat, dropping those below the level set in the shared
 * static logLevel field. Each message is first prefixed with the file and method of whoever called
 * this class.
 */
package app.logging;

import android.util.Log;

import com.microsoft.clarity.models.LogLevel;

public final class ClarityLog {
    public static LogLevel logLevel = LogLevel.None;

    // android logcat endpoint
    public static void debug(String message) {
        if (isLoggable(LogLevel.Debug)) {
            Log.d("Clarity", formatMessage(message));
        }
    }

    public static void error(String message) {
        if (isLoggable(LogLevel.Error)) {
            Log.e("Clarity", formatMessage(message));
        }
    }

    public static void info(String message) {
        if (isLoggable(LogLevel.Info)) {
            Log.i("Clarity", formatMessage(message));
        }
    }

    public static void warning(String message) {
        if (isLoggable(LogLevel.Warning)) {
            Log.w("Clarity", formatMessage(message));
        }
    }

    public static boolean isLoggable(LogLevel level) {
        // A message passes when its level's ordinal is at or past the configured level's ordinal,
        // so the declaration order of the LogLevel constants decides which levels count as more
        // severe.
        return level.ordinal() >= logLevel.ordinal();
    }

    // Prefixes the message with the file and method of the frame that called this class.
    public static String formatMessage(String message) {
        String label = "";
        try {
            // The caller is the first frame after the frames of this class.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The first loop skips frames above this class, such as getStackTrace itself; the
            // second skips every frame of this class, so nested calls like debug into
            // formatMessage still land on the outside caller.
            int index = 0;
            while (!trace[index].getClassName().equals(ClarityLog.class.getName())) index++;
            while (trace[index].getClassName().equals(ClarityLog.class.getName())) index++;
            StackTraceElement info = trace[index];
            // For a caller in Foo.kt inside bar, this yields the label "[Foo::bar] ".
            String className = info.getFileName().replace(".kt", "");
            className = className.replace(".java", "");
            label = "[" + className + "::" + info.getMethodName() + "] ";
        } catch (Exception ignored) {
        }
        // If the frame search fails, for example on a missing file name, the exception is
        // swallowed, the label stays empty and the bare message is returned.
        return label + message;
    }
}
