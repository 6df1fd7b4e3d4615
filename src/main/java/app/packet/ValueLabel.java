/*
 * Vaadin label that always carries the hmq-value style, with or without initial text.
 */
package app.packet;

import annotation.NotNull;

import com.vaadin.ui.Label;

public class ValueLabel extends Label {

    public ValueLabel() {
        setStyleName("hmq-value");
    }

    public ValueLabel(@NotNull String content) {
        super(content);
        setStyleName("hmq-value");
    }
}
