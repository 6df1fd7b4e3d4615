/*
 * Button that closes a given Vaadin window; condensed mode shows only a cross icon, otherwise the
 * given caption with a check icon.
 */
package app.ui.buttons;

import app.controlcenter.UiUtils;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

public class CloseWindowButton extends Button {

    public CloseWindowButton(final Window window, final boolean condensed, final String s) {

        if (condensed) {
            setCaption("");
            addStyleName("hmq-content-button-icon-only");
            setIcon(FontAwesome.TIMES);
        } else {
            setCaption(s);
            addStyleName("hmq-close-window-button-with-text");
            setIcon(FontAwesome.CHECK);
        }
        addClickListener(new CloseClickListener(window));
    }

    private class CloseClickListener implements ClickListener {

        final Window window;

        private CloseClickListener(final Window window) {
            this.window = window;
        }

        @Override
        public void buttonClick(final Button.ClickEvent event) {
            // The window's UI is read before close(), because closing detaches the window and the
            // browser popups are cleared through that UI.
            UiUtils.removeBrowserPopups(window.getUI());
            window.close();
        }
    }

}
