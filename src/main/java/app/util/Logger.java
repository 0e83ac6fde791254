/*
 * Routes each message to the android.util.Log call for its level, with a tag resolved from the
 * caller-supplied source by tagFor. The Throwable overloads turn the exception into its full
 * stack-trace text first. The class also holds a string-escaping helper that it does not use for
 * logging.
 */
package app.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes messages to the Android log, tagged by the given object or class.
 */
public abstract class Logger {

	public static void info(Object source, String str) {
		log(LogLevel.INFO, tagFor(source), str);
	}

	public static void debug(Object source, String str) {
	    log(LogLevel.DEBUG, tagFor(source), str);
	}

	public static void warning(Object source, String str) {
	    log(LogLevel.WARNING, tagFor(source), str);
    }

	public static void error(Object source, String str) {
		log(LogLevel.ERROR, tagFor(source), str);
	}

	/**
	 * The message is the whole printed stack trace, so one log entry holds every line and any
	 * causes.
	 */
	public static void error(Object source, Throwable t) {
		error(source, stackTraceOf(t));
	}

	public static void warning(Object source, Throwable t) {
		warning(source, stackTraceOf(t));
	}
	
    /**
     * A Class gives its simple name, or its full name when the simple name is empty, as with
     * anonymous classes. A String is used as the tag as it stands. null gives "null". Any other
     * object gives its class's name by the same rule as a Class.
     */
    private static String tagFor(Object source) {
		if (source == null) {
			return "null";
		}
		else if (source instanceof Class<?>) {
			Class<?> classObj = (Class<?>) source;
			String tag = classObj.getSimpleName();
			
			if (tag.isEmpty()) {
				tag = classObj.getName();
			}
			return tag;
		}
		else if (source instanceof String) {
			return (String) source;
		}
		String tag = source.getClass().getSimpleName();
		if (tag.isEmpty()) {
			tag = source.getClass().getName();
		}
		return tag;
	}

	/**
	 * Each of the four LogLevel values has a case here, so the default branch is not taken.
	 */
	private static void log(LogLevel level, String tag, String message) {
	    switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;

            default:
                break;
        }
	}

	public static String stackTraceOf(Throwable t) {
		StringWriter traceWriter = new StringWriter();
		t.printStackTrace(new PrintWriter(traceWriter));
		return traceWriter.toString();
	}

	/**
	 * Backslashes are doubled first, so the backslashes added later for quotes and newlines are
	 * not doubled again. For example, a"b followed by a newline becomes a\"b\n.
	 */
	public static String escape(String str) {
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	public enum LogLevel {
		INFO, DEBUG, WARNING, ERROR;
	}
}
