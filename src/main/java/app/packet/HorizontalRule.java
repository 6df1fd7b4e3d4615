/*
 * Draws a horizontal line as an HTML hr element inside a label with its own style.
 */
package app.packet;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

/**
 * Simple horizontal line.
 */
public class HorizontalRule extends Label {

    public HorizontalRule() {
        super("<hr/>", ContentMode.HTML);
        setStyleName("hmq-horizontal-line");
    }

}
