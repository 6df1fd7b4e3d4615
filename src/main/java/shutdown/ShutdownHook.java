package shutdown;

import annotation.NotNull;

/**
 * Work that a node does when it stops; registered with {@link ShutdownHooks}.
 */
public interface ShutdownHook {

    /**
     * The order of the hooks among each other.
     */
    enum Priority {
        DOES_NOT_MATTER
    }

    void run();

    /**
     * @return whether the hook runs on a thread of its own, which the stop does not wait for.
     */
    default boolean isAsynchronous() {
        return false;
    }

    @NotNull
    String name();

    @NotNull
    default Priority priority() {
        return Priority.DOES_NOT_MATTER;
    }
}
