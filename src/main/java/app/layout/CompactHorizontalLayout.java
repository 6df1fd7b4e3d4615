/*
 * Horizontal layout with spacing and margin turned off, so children sit edge to edge.
 */
package app.layout;

import com.vaadin.ui.HorizontalLayout;

public class CompactHorizontalLayout extends HorizontalLayout {

    public CompactHorizontalLayout() {
        setSpacing(false);
        setMargin(false);
    }

}
