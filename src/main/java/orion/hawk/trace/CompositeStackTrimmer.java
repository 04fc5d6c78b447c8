/*
 * Runs the given trimmers in order, each on the previous output, until the trace fits maxDepth. If
 * it still does not fit, a head/tail cut is applied, so the result is at most maxDepth frames when
 * maxDepth is non-negative.
 */
package orion.hawk.trace;

public class CompositeStackTrimmer implements StackTrimmer {

    public final int maxDepth;
    public final StackTrimmer[] trimmers;
    public final HeadTailStackTrimmer defaultTrimmer;

    public CompositeStackTrimmer(int maxDepth, StackTrimmer... trimmers) {
        this.maxDepth = maxDepth;
        this.trimmers = trimmers;
        this.defaultTrimmer = new HeadTailStackTrimmer(maxDepth);
    }

    @Override
    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        // A trace that already fits is returned as the same array without running any trimmer.
        if (stackTrace.length <= maxDepth) {
            return stackTrace;
        }

        StackTraceElement[] trimmed = stackTrace;
        for (StackTrimmer trimmer : trimmers) {
            if (trimmed.length <= maxDepth) {
                break;
            }
            trimmed = trimmer.trim(trimmed);
        }

        if (trimmed.length > maxDepth) {
            trimmed = defaultTrimmer.trim(trimmed);
        }

        return trimmed;
    }

}
