/*
 * Keeps an immutable copy of the node-to-counter map, and equality, hashing and printing go by
 * that map alone, so clocks with the same entries are equal.
 */
package filter;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A vector clock: one counter per node that changed the data.
 */
public class Filter {

    private final ImmutableMap<String, Long> clock;

    public Filter(final Map<String, Long> clock) {
        // copyOf throws NullPointerException on a null key or value, and later changes to the
        // caller's map do not reach the clock.
        this.clock = ImmutableMap.copyOf(clock);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Filter && clock.equals(((Filter) o).clock);
    }

    @Override
    public int hashCode() {
        return clock.hashCode();
    }

    @Override
    public String toString() {
        return clock.toString();
    }
}
