/*
 * Shortens traces that contain back-to-back repeated blocks of frames, as recursion produces. It
 * finds a block by looking up where the current frame was last seen, then checks that the frames
 * from there repeat exactly. Extra copies beyond the limit are skipped.
 */
package orion.hawk.trace;

import java.util.HashMap;
import java.util.Map;

public class RepeatStackTrimmer implements StackTrimmer {

    public final int maxRepeats;

    public RepeatStackTrimmer(int maxRepeats) {
        this.maxRepeats = maxRepeats;
    }

    // Collapses repeated runs of frames so that each run appears at most maxRepeats times in a row
    @Override
    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        StackTraceElement[] trimmed = collapseRepeats(stackTrace, maxRepeats);
        // The input array itself is returned when nothing was removed.
        return trimmed.length < stackTrace.length ? trimmed : stackTrace;
    }

    public static StackTraceElement[] collapseRepeats(StackTraceElement[] stackTrace, int maxRepeats) {
        // Maps each frame to the index where it last started a step; a hit gives the candidate
        // block length i - prev.
        Map<StackTraceElement, Integer> lastIndex = new HashMap<>();
        StackTraceElement[] collapsed = new StackTraceElement[stackTrace.length];

        StackTraceElement element;
        Integer prev;
        int collapseIndex = 0;
        // Counts the copies of the current block already written; the first copy was written frame
        // by frame.
        int repeatCount = 1;
        int nextIndex;
        for (int i = 0; i < stackTrace.length; i = nextIndex + 1) {
            element = stackTrace[i];
            prev = lastIndex.get(element);

            // For A B A B A B with maxRepeats 2, frames 0–1 are copied singly. At i=2, block 2–3
            // matches 0–1 and is copied, making repeatCount 2. At i=4 the match is skipped, giving
            // A B A B.
            if (prev != null && isRepeat(stackTrace, prev, i)) {
                int count = i - prev;

                if (repeatCount < maxRepeats) {
                    System.arraycopy(stackTrace, i, collapsed, collapseIndex, count);
                    collapseIndex += count;
                    repeatCount++;
                }

                // The loop adds one, so the next step starts just past the block just handled.
                nextIndex = i + count - 1;
            } else {
                collapsed[collapseIndex] = stackTrace[i];
                collapseIndex++;
                nextIndex = i;
                // Any frame that does not start a repeat resets the count, so a later repeat of a
                // different block starts fresh.
                repeatCount = 1;
            }

            lastIndex.put(element, i);
        }

        // Shrinks the working buffer to the number of frames kept.
        StackTraceElement[] trimmed = new StackTraceElement[collapseIndex];
        System.arraycopy(collapsed, 0, trimmed, 0, trimmed.length);
        return trimmed;
    }

    public static boolean isRepeat(StackTraceElement[] stackTrace, int start, int end) {
        int count = end - start;
        // The repeat must fit wholly inside the trace; a partial block at the end does not count.
        if (end + count > stackTrace.length) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!stackTrace[start + i].equals(stackTrace[end + i])) {
                return false;
            }
        }
        return true;
    }

}
