package audit;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter.UserConstants;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Writes what Control Center users do to the node's log, under the logger "audit": who did it,
 * from which address, and what.
 */
public final class AuditLog {

    private static final Logger AUDIT = LoggerFactory.getLogger("audit");

    private AuditLog() {
    }

    /**
     * Logs an action of the user logged in to the UI's session; the format takes "{}" placeholders.
     */
    public static void log(@Nullable final UI ui, @NotNull final String format, @NotNull final Object... args) {
        final VaadinSession session = ui == null ? null : ui.getSession();
        String user = null;
        if (session != null) {
            session.lock();
            try {
                user = (String) session.getAttribute(UserConstants.USERNAME_KEY);
            } finally {
                session.unlock();
            }
        }
        log(user, ui, MessageFormatter.arrayFormat(format, args).getMessage());
    }

    /**
     * Logs an action of the given user, who may not be logged in to the UI's session (yet).
     */
    public static void log(@Nullable final String user, @Nullable final UI ui, @NotNull final String message) {
        final String address = ui == null ? null : ui.getPage().getWebBrowser().getAddress();
        AUDIT.info("User '{}' from {}: {}", user, address, message);
    }
}
