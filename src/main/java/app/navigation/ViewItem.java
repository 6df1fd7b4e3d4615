/*
 * Describes one navigation entry: its icon, title, URL parameter, description, tooltip, the view
 * class to open, a sort order and a mutable enabled flag and feature state. Title, URL parameter
 * and view class are checked for null on construction, and entries sort by the order number alone.
 */
package app.navigation;

import annotation.Nullable;

import license.Feature;

import static com.google.common.base.Preconditions.checkNotNull;

import com.vaadin.navigator.View;
import com.vaadin.server.Resource;

public class ViewItem implements Comparable {

    private final Resource resource;
    private final String title;
    private final String urlParameter;
    private final String description;
    private final Class<? extends View> viewClass;
    private final String tooltip;
    private final int order;
    @Nullable
    private Feature state;
    /**
     * Starts as true in the constructor; a false value makes the navigator resolve the entry to
     * the enterprise-only view.
     */
    private boolean enabled;

    public ViewItem(final Resource resource, final String title, final String urlParameter, final String description, final Class<? extends View> viewClass, @Nullable final String tooltip, final int order) {
        checkNotNull(title, "A title must not be null");
        checkNotNull(urlParameter, "A urlParameter must not be null");
        checkNotNull(viewClass, "A viewClass must not be null");

        this.order = order;
        this.resource = resource;
        this.title = title;
        this.urlParameter = urlParameter;
        this.description = description;
        this.viewClass = viewClass;
        this.tooltip = tooltip;
        enabled = true;
    }

    public Resource getResource() {
        return resource;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends View> getViewClass() {
        return viewClass;
    }

    public String getTooltip() {
        return tooltip;
    }

    /**
     * May return null, because no state is set until setState is called.
     */
    public Feature getState() {
        return state;
    }

    public void setState(final Feature state) {
        this.state = state;
    }

    public int compareByOrder(final ViewItem o) {
        // Only the order number is compared, so two entries with the same order compare as equal
        // regardless of title.
        return Integer.compare(order, o.order);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int compareTo(final Object o) {
        // The raw Comparable accepts any object, but anything other than a ViewItem causes a
        // ClassCastException here.
        return compareByOrder((ViewItem) o);
    }
}
