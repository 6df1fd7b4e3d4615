package app.event;

import annotation.NotNull;
import license.Feature;

/**
 * Utility container which carries a single value with a boolean dependency flag
 *
 */
public class ValueWithFlag implements MarkerEvent {

    @NotNull
    private final Feature dependency;

    private final boolean flag;

    /**
     * Immutable pairing of a Feature with a flag; neither field can change after construction.
     */
    public ValueWithFlag(@NotNull final Feature dependency, final boolean flag) {
        this.dependency = dependency;
        this.flag = flag;
    }

    @NotNull
    public Feature getDependency() {
        return dependency;
    }

    public boolean isFlag() {
        return flag;
    }
}
