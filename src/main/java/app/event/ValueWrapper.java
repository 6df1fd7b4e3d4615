/*
 * Bus event that holds one ContentView, which may be null and is returned unchanged.
 */
package app.event;

import app.view.ContentView;

public class ValueWrapper implements BusEvent {

    private final ContentView payload;

    public ValueWrapper(final ContentView payload) {
        this.payload = payload;
    }

    public ContentView getPayload() {
        return payload;
    }
}
