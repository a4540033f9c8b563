package org.cyvevio.generator;

import org.cyvevio.inface.IIdGenerator;

/**
 * Integer ids seed, seed + step, seed + 2 * step, ... shared by every entity of the bundle.
 */
public class IntIncrementIdGenerator implements IIdGenerator<Integer> {

    private final int seed;
    private final int step;
    private int next;

    public IntIncrementIdGenerator() {
        this(1, 1);
    }

    public IntIncrementIdGenerator(int seed, int step) {
        this.seed = seed;
        this.step = step;
        this.next = seed;
    }

    @Override
    public synchronized Integer getId(Object el) {
        int id = next;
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
        next = (int) (seed + ((used - seed) / step + 1) * step);
    }

}
