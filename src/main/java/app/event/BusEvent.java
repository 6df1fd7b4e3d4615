package app.event;

/**
 * All {@link BusEvent} which require content can use this marker
 *
 */
public interface BusEvent {
}
