/*
 * Shows the logo icon as an image with the hmq-logo style.
 */
package app.packet;

import app.icons.ClientIcons;

import com.vaadin.ui.Image;

/**
 * Logo image.
 */
public class Logo extends Image {

    public Logo() {
        configure();
    }

    /**
     * Chaining to this() first lets the extra style join hmq-logo rather than be replaced by it.
     */
    public Logo(final String styleName) {
        this();
        addStyleName(styleName);
    }

    private void configure() {
        setSource(ClientIcons.LOGO);
        setStyleName("hmq-logo");
    }

}
