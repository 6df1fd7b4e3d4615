/*
 * Bus event that wraps one ContentView, stored as given and returned unchanged by getPayload.
 */
package app.event;

import annotation.NotNull;
import app.view.ContentView;

/**
 * Event that carries a {@link ContentView}
 *
 */
public class Payload implements BusEvent {

    @NotNull
    private final ContentView payload;

    public Payload(@NotNull final ContentView payload) {
        this.payload = payload;
    }

    @NotNull
    public ContentView getPayload() {
        return payload;
    }
}
