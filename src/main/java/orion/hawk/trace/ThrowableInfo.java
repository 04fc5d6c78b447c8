package orion.hawk.trace;

public class ThrowableInfo {
    public final Throwable header;
    public final String localizedMessage;
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableInfo cause;

    public ThrowableInfo(Throwable header, StackTrimmer stackTrimmer) {
        this.header = header;
        localizedMessage = header.getLocalizedMessage();
        className = header.getClass().getName();
        stackTrace = stackTrimmer.trim(header.getStackTrace());
        Throwable cause = header.getCause();
        this.cause = cause != null ? new ThrowableInfo(cause, stackTrimmer) : null;
    }

}
