package app.listener;

import app.controlcenter.UiUtils;

import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

/**
 * Removes what a closed window leaves behind in some browsers.
 */
public class WindowCloseListener implements Window.CloseListener {

    private final UI ui;

    public WindowCloseListener(final UI ui) {
        this.ui = ui;
    }

    @Override
    public void windowClose(final Window.CloseEvent e) {
        UiUtils.removeBrowserPopups(ui);
    }
}
