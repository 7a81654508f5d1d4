/*
 * A value type that pairs an experiment id with its component key. Equality and hashing both use
 * the two ints, so keys can be compared and stored in hash-based collections.
 */
package app.config;

/**
 * A running experiment: its id and the component key (state) it runs with, e.g. "12_3" is (12, 3).
 */
public class ExperimentKey {
    private final int expId;
    private final int componentKey;

    public ExperimentKey(int expId, int componentKey) {
        this.expId = expId;
        this.componentKey = componentKey;
    }

    @Override
    public boolean equals(Object o) {
        // ExperimentManager de-duplicates with contains, so equal ids and keys must match.
        return o instanceof ExperimentKey && ((ExperimentKey) o).expId == expId
                && ((ExperimentKey) o).componentKey == componentKey;
    }

    @Override
    public int hashCode() {
        // For example, (12, 3) hashes to 31*12+3 = 375. Distinct pairs can collide, as (0, 375)
        // also gives 375, and equals then tells them apart.
        return 31 * expId + componentKey;
    }
}
