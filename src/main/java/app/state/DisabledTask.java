/*
 * Stateless marker event exposed as one shared instance; the private constructor leaves
 * getInstance as the only source.
 */
package app.state;

import annotation.NotNull;
import app.event.MarkerEvent;

public class DisabledTask implements MarkerEvent {

    private final static DisabledTask INSTANCE = new DisabledTask();

    private DisabledTask() {
    }

    @NotNull
    public static DisabledTask getInstance() {
        return INSTANCE;
    }
}
