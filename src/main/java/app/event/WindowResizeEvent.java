package app.event;

import annotation.NotNull;
import com.vaadin.server.Page;

/**
 * Propagates page resize events to the component environment
 *
 */
public class WindowResizeEvent extends Page.BrowserWindowResizeEvent implements BusEvent {

    /**
     * Extends Vaadin's resize event so it can be posted as a BusEvent.
     */
    public WindowResizeEvent(@NotNull final Page source, final int width, final int height) {
        super(source, width, height);
    }
}
