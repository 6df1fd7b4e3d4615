/*
 * On click, removes any registration stored under the session's session-id attribute, writes an
 * audit entry, closes the session and reloads the page.
 */
package app.packet;

import annotation.NotNull2;

import ui.scope.RegistrationRegistry;

import audit.AuditLog;

import com.vaadin.ui.Button;

/**
 * Click listener that logs the user out.
 */
public class LogoutClickListener implements Button.ClickListener {

    @Override
    public void buttonClick(@NotNull2 final Button.ClickEvent event) {

        final var ui = event.getButton().getUI();
        // If the button is not attached to a UI, the click does nothing.
        if (ui != null) {
            try {
                final var sessionId = (String) ui.getSession().getAttribute("session-id");
                if (sessionId != null) {
                    final var registration = RegistrationRegistry.getRegistration(sessionId);
                    if (registration != null) {
                        registration.remove();
                    }
                }
            } catch (final Exception ex) {
                // ignored, the logout goes on
            }

            AuditLog.log(ui, "Logged out");
            ui.getSession().close();
            ui.getPage().reload();
        }
    }

}
