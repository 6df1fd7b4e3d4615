package app.state;

import annotation.NotNull;
import app.event.MarkerEvent;
import restore.Mode;

/**
 * Utility container which carries a single {@link Mode} value
 *
 */
public class ExternalRef implements MarkerEvent {

    @NotNull
    private final Mode ref;

    /**
     * Carries one Mode reference, stored as given and never reassigned.
     */
    public ExternalRef(@NotNull final Mode ref) {
        this.ref = ref;
    }

    @NotNull
    public Mode getRef() {
        return ref;
    }
}
