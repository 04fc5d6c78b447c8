/*
 * Cuts an overlong trace to exactly maxDepth frames by keeping its start and end.
 */
package orion.hawk.trace;

public class HeadTailStackTrimmer implements StackTrimmer {

    public final int maxDepth;

    public HeadTailStackTrimmer(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    @Override
    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        if (stackTrace.length <= maxDepth) {
            return stackTrace;
        }

        // With maxDepth 5 and 10 frames, tailCount is 2 and headCount is 3, so frames 0–2 and 8–9
        // are kept.
        int tailCount = maxDepth / 2;
        int headCount = maxDepth - tailCount;

        StackTraceElement[] trimmed = new StackTraceElement[maxDepth];
        System.arraycopy(stackTrace, 0, trimmed, 0, headCount);
        System.arraycopy(stackTrace, stackTrace.length - tailCount, trimmed, headCount, tailCount);
        return trimmed;
    }

}
