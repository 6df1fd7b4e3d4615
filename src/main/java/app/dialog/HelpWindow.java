/*
 * Base modal window for dialogs: it cannot be resized or dragged, and it closes on Escape or its
 * close control, with a WindowCloseListener built from the owning UI. show() adds it to that UI,
 * then centres it and brings it to the front.
 */
package app.dialog;

import annotation.NotNull2;
import app.listener.WindowCloseListener;

import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

public class HelpWindow extends Window {
    @NotNull2
    private final UI ui;

    public HelpWindow(@NotNull2 final UI ui) {
        this.ui = ui;
        setStyleName("hmq-help");
        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        addCloseListener(new WindowCloseListener(ui));
        setClosable(true);
        setResizable(false);
        setModal(true);
        setDraggable(false);
    }

    public void show() {
        // Adds the window to the UI given at construction, not to whatever UI is current on the
        // calling thread.
        ui.addWindow(this);
        center();
        bringToFront();
    }
}
