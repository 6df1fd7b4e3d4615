package app.packet;

import annotation.NotNull2;

import com.vaadin.ui.Label;

public class TitleLabel extends Label {
    /**
     *
     * @param text The Title of the View as String
     * @param ID The ID of the View
     */
    public TitleLabel(@NotNull2 final String text, @NotNull2 final String ID ) {
        super(text);
        this.setId(ID);
        this.setSizeUndefined();
        // Undefined size fits the label to its text. These styles render it as a margin-free h2
        // title.
        this.addStyleName("h2");
        this.addStyleName("no-margin");
        this.addStyleName("hmq-title");
    }
}
