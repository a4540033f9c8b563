package org.cyvevio.generator;

import org.cyvevio.inface.IIdGenerator;

/**
 * Long ids seed, seed + step, seed + 2 * step, ... shared by every entity of the bundle.
 */
public class LongIncrementIdGenerator implements IIdGenerator<Long> {

    private final long seed;
    private final long step;
    private long next;

    public LongIncrementIdGenerator() {
        this(1L, 1L);
    }

    public LongIncrementIdGenerator(long seed, long step) {
        this.seed = seed;
        this.step = step;
        this.next = seed;
    }

    @Override
    public synchronized Long getId(Object el) {
        long id = next;
        next += step;
        return id;
    }

    /**
     * Moves the counter past an id already stored (IdManager passes the table's max id), keeping
     * the seed + k * step sequence. A lower value changes nothing.
     */
    public synchronized void skipTo(long used) {
        if (used < next || step <= 0) {
            return;
        }
        next = seed + ((used - seed) / step + 1) * step;
    }

}
