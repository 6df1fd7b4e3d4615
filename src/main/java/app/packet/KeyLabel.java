package app.packet;

import annotation.NotNull2;

import com.vaadin.ui.Label;

/**
 * <b>Class</b>: KeyLabel<br>
 * <b>Description</b>: Labels used as content titles<br>
 * <p/>
 */
public class KeyLabel extends Label {

    /**
     * Both constructors apply the same "hmq-key" style that WarningPanel uses for its title.
     */
    public KeyLabel() {
        setStyleName("hmq-key");
    }

    public KeyLabel(@NotNull2 final String title) {
        super(title);
        setStyleName("hmq-key");
    }

}
