/* Stand-in for the Kingdee Cosmic platform: id generator (monotonic longs), written from the callers. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    public static final long START = 100000L;
    private static final AtomicLong NEXT = new AtomicLong(START);

    private ID() {
    }

    /**
     * Counts up from START in-process; the platform's generator gives cluster-unique ids.
     */
    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = genLongId();
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }

    public static void reset() {
        NEXT.set(START);
    }

    public static void observe(long usedId) {
        NEXT.accumulateAndGet(usedId + 1, Math::max);
    }
}
