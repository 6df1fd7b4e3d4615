/*
 * Holds one string and implements both MarkerEvent and BusEvent, so it fits the post methods of
 * both CountingEventBus and ComponentEventBus.
 */
package app.value;

import app.event.BusEvent;
import app.event.MarkerEvent;

public class TextValue implements MarkerEvent, BusEvent {

    private final String text;

    public TextValue(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
