/*
 * Marker event with no state; every getInstance call returns the same eagerly created object.
 */
package app.state;

import annotation.NotNull;
import app.event.MarkerEvent;

public class IdleTask implements MarkerEvent {

    private final static IdleTask INSTANCE = new IdleTask();

    private IdleTask() {
    }

    @NotNull
    public static IdleTask getInstance() {
        return INSTANCE;
    }
}
