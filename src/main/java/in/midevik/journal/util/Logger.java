package in.midevik.journal.util;

// Logging is disabled; both methods do nothing.
public class Logger {

    public static void logInfo(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }
}
