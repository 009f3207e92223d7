/*
 * Sends messages to Android's log under one fixed tag, or under a caller's own tag through
 * TaggedLogger.
 */
package logging;

import android.util.Log;

/**
 * Writes to Android's log. Messages with arguments are formatted with String.format.
 */
public class Logger {

    private static final String DEFAULT_TAG = "guidatv";

    public static void log(String message) {
        // String.valueOf turns a null message into the text "null", so the log call always gets a
        // message.
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    public static void debug(String message, Object... args) {
        Log.d(DEFAULT_TAG, format(message, args));
    }

    public static void info(String message) {
        Log.i(DEFAULT_TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(DEFAULT_TAG, String.valueOf(message));
    }

    public static TaggedLogger tag(String tag) {
        return new TaggedLogger(tag);
    }

    private static String format(String message, Object... args) {
        // Formatting runs only when arguments are given. So a lone message containing "%", such as
        // "100%", is logged as written instead of failing in String.format.
        return args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }

    /** Logs under its own tag. */
    public static class TaggedLogger {
        private final String tag;

        TaggedLogger(String tag) {
            this.tag = tag;
        }

        public void log(String message) {
            Log.d(tag, String.valueOf(message));
        }

        public void info(String message) {
            Log.i(tag, String.valueOf(message));
        }

        public void error(Throwable t, String message) {
            Log.e(tag, message, t);
        }
    }
}
