package org.cyvevio.generator;

/**
 * Default generators; each call gives a new generator with its own counter.
 */
public class GeneratorFactory {

    private GeneratorFactory() {
    }

    public static UUIDGenerator uUIDGenerator() {
        return new UUIDGenerator();
    }

    public static LongIncrementIdGenerator longIncrementIdGenerator() {
        return new LongIncrementIdGenerator();
    }

    public static IntIncrementIdGenerator intIncrementIdGenerator() {
        return new IntIncrementIdGenerator();
    }

}
