package app.event;

/**
 * Marks an object that can be posted on an event bus.
 */
public interface MarkerEvent {
}
