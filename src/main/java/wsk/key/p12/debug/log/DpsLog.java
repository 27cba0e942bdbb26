/*
 * Routes log messages through android.util.Log, using each category's tag and writing only when
 * that category is enabled. Message text is built with String.format, so a bad pattern is logged
 * as the exception's text instead of crashing the caller. An UnknownHostException is wrapped in
 * DpsUnknownHostException before it is logged. toast also writes a warning and then shows the same
 * text as a long Toast on the application context.
 */
package wsk.key.p12.debug.log;

import android.util.Log;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.Locale;

import wsk.key.p12.MainApplication;
import wsk.key.p12.model.Entity;

/**
 * Static wrappers around the standard android logging methods, filtered by log category.
 */
public final class DpsLog {

    public static void d(final DpsLogCategory category,
            final String formatString,
            final Object ... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category,
                         final Throwable throwable) {
        if (category.isEnabled()) {
        }
    }

    public static void e(final DpsLogCategory category,
                         final Throwable exception,
                         final String formatString,
                         final Object ... formatStringArgs) {
        if (category.isEnabled()) {
            // The wrapper reports no cause, and this matters on Android. Log.getStackTraceString
            // returns an empty string whenever an UnknownHostException appears in a throwable's
            // cause chain. Once wrapped, the chain stops at the wrapper, and the original
            // exception's stack trace is printed through its printStackTrace override.
            if (exception instanceof UnknownHostException) {
                Log.e(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        new DpsUnknownHostException((UnknownHostException) exception)
                );
            }
            else {
                Log.e(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        exception
                );
            }
        }
    }


    public static void e(final DpsLogCategory category,
                         final String formatString,
                         final Object ... formatStringArgs) {
        if (category.isEnabled()) {
            Log.e(category.getTag(),  createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void e(final DpsLogCategory category,
                         final Throwable exception
    ) {
        if (category.isEnabled()) {
            // This is the same wrapping as the formatted variant. The message is empty because
            // only the throwable is given.
            if (exception instanceof UnknownHostException) {
                Log.e(
                        category.getTag(),
                        "",
                        new DpsUnknownHostException((UnknownHostException) exception)
                );
            } else {
                Log.e(
                        category.getTag(),
                        "",
                        exception
                );
            }
        }
    }

    public static void i(final DpsLogCategory category,
                         final String formatString,
                         final Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void v(final DpsLogCategory category,
                         final String formatString,
                         final Object... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void w(final DpsLogCategory category,
                         final Throwable exception,
                         final String formatString,
                         final Object ... formatStringArgs) {
        if (category.isEnabled()) {
            // Warnings get the same UnknownHostException wrapping so that their stack traces are
            // not dropped from the log.
            if (exception instanceof UnknownHostException) {
                Log.w(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        new DpsUnknownHostException((UnknownHostException) exception)
                        );
            }
            else {
                Log.w(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        exception
                );
            }
        }
    }

    public static void w(final DpsLogCategory category,
                         final String formatString,
                         final Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void w(final DpsLogCategory category,
                         final Throwable exception) {
        if (category.isEnabled()) {
            if (exception instanceof UnknownHostException) {
                // This overload has no message, so Log.w receives the tag and the wrapped
                // throwable alone.
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException)exception));
            }
            else {
                Log.w(category.getTag(), exception);
            }
        }
    }

    public static void wtf(final DpsLogCategory category,
                           final Throwable exception,
                           final String formatString,
                           final Object ... formatStringArgs) {
        if (category.isEnabled()) {
            // Log.wtf gets the same wrapping, so a failed host lookup reported here still carries
            // its stack trace.
            if (exception instanceof UnknownHostException) {
                Log.wtf(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        new DpsUnknownHostException((UnknownHostException) exception)
                );
            }
            else {
                Log.wtf(
                        category.getTag(),
                        createFormattedString(formatString, formatStringArgs),
                        exception
                );
            }
        }
    }

    public static void wtf(final DpsLogCategory category,
                           final String formatString,
                           final Object ... formatStringArgs) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void toast(final DpsLogCategory category,
                             final String formatString,
                             final Object ... formatStringArgs
    ) {
        // Unlike the other methods, this one tolerates a null category and simply does nothing in
        // that case.
        if (category != null && category.isEnabled()) {
            String stringToLog = null;

            // A null formatString leaves stringToLog null, so neither the log line nor the toast
            // is produced.
            if (formatString != null) {
                stringToLog = createFormattedString(formatString, formatStringArgs);
            }

            if (stringToLog != null) {
                Log.w(category.getTag(), stringToLog);
            }

            if (stringToLog != null) {
                // Toast.makeText must be called on a thread that has a Looper, such as the main
                // thread; otherwise it throws.
                Toast.makeText(MainApplication.getAppContext(),
                        stringToLog,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    // Falls back to the exception text if formatting fails.
    private static String createFormattedString(
        final String formatString,
        final Object ... formatStringArgs) {
        String formattedString;

        try {
            // Locale.US keeps number formatting the same on every device: %.2f applied to 1.5
            // gives 1.50, never 1,50. A null pattern or a missing argument throws here, and the
            // catch below turns that exception into the result.
            formattedString = String.format(Locale.US, formatString, formatStringArgs);
        }
        catch (Exception e) {
            formattedString = e.toString();
        }

        return formattedString;
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private DpsLog() {
    }

    // Returns the entity's name, or its id when it has no name.
    public static String getName(Entity<?> entity) {
        return entity.getName() != null ? entity.getName() : entity.getEntityId();
    }
}
