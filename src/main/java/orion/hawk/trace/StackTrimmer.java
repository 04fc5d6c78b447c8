/*
 * Contract for shortening a stack trace; implementations may return their input.
 */
package orion.hawk.trace;

public interface StackTrimmer {

    StackTraceElement[] trim(StackTraceElement[] stackTrace);

}
