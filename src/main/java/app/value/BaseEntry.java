package app.value;

import app.event.MarkerEvent;

/**
 * Generic implementation to use for all ValueObjects containing a label
 *
 */
public abstract class BaseEntry implements MarkerEvent, Labeled {

    private final String label;

    /**
     * Package-private constructor, so only subclasses in app.value can create entries.
     */
    BaseEntry(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
