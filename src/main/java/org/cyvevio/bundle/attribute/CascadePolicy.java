/*
 * Pairs a persistence policy with a cascade flag. ContainerAttribute.isCascadeDelete counts an
 * entry only when the flag is set and the policy is DELETE or ALL.
 */
package org.cyvevio.bundle.attribute;

/**
 * Каскадная политика контейнера (из JPA cascade).
 */
public class CascadePolicy {

    private final PersistencePolicy policy;
    private final boolean cascade;

    public CascadePolicy(PersistencePolicy policy, boolean cascade) {
        this.policy = policy;
        this.cascade = cascade;
    }

    public PersistencePolicy getPolicy() {
        return policy;
    }

    public boolean isCascade() {
        return cascade;
    }
}
