package app.state;

import app.event.MarkerEvent;

/**
 * Utility container which carries a single int value
 *
 */
public class CountValue implements MarkerEvent {


    private final int value;

    /**
     * Any int is accepted, including zero and negative values.
     */
    public CountValue(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
