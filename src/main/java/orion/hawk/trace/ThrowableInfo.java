/*
 * Captures a throwable's message, class name and trimmed stack trace. It then builds the same
 * snapshot for its cause, recursing down the whole cause chain with one shared trimmer.
 */
package orion.hawk.trace;

public class ThrowableInfo {
    public final Throwable throwable;
    public final String localizedMessage;
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableInfo cause;

    public ThrowableInfo(Throwable throwable, StackTrimmer stackTrimmer) {
        this.throwable = throwable;
        localizedMessage = throwable.getLocalizedMessage();
        className = throwable.getClass().getName();
        stackTrace = stackTrimmer.trim(throwable.getStackTrace());
        Throwable cause = throwable.getCause();
        this.cause = cause != null ? new ThrowableInfo(cause, stackTrimmer) : null;
    }

}
