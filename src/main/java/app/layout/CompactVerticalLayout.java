/*
 * Vertical layout with spacing and margin turned off. One constructor starts empty and the other
 * starts with given children.
 */
package app.layout;

import annotation.NotNull2;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

public class CompactVerticalLayout extends VerticalLayout {

    public CompactVerticalLayout() {
        setSpacing(false);
        setMargin(false);
    }

    public CompactVerticalLayout(@NotNull2 final Component... children) {
        // The superclass adds the children first; spacing and margin are cleared after that.
        super(children);
        setSpacing(false);
        setMargin(false);
    }
}
