package wsk.key.p12.debug.log;

import java.io.PrintWriter;
import java.net.UnknownHostException;

/*
 * Used to render an exception stack trace without a cause.
 */
class DpsUnknownHostException extends Exception {
    private final UnknownHostException _exception;

    public DpsUnknownHostException(UnknownHostException exception) {
        super(exception);
        _exception = exception;
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        // Prints the wrapped exception's trace, so logs show its real frames even though getCause
        // hides it.
        _exception.printStackTrace(err);
    }

    // Reports no root cause.
    @Override
    public Throwable getCause() {
        return null;
    }
}
