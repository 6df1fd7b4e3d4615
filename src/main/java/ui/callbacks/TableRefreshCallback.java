/*
 * On success, refreshes the client and group tables of a DroppedMessageTablesLayout and pushes the
 * changes to the browser while holding the UI's session lock. On failure it only logs at debug
 * level.
 */
package ui.callbacks;

import annotation.Nullable2;

import app.ui.droppedmessages.DroppedMessageTablesLayout;

import com.google.common.util.concurrent.FutureCallback;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableRefreshCallback implements FutureCallback<Void> {

    private static final Logger logger = LoggerFactory.getLogger(TableRefreshCallback.class);

    private final UI ui;
    private final DroppedMessageTablesLayout refresher;

    public TableRefreshCallback(final UI ui, final DroppedMessageTablesLayout refresher) {
        this.ui = ui;
        this.refresher = refresher;
    }

    public void refreshTables(@Nullable2 final Void x) {
        final var session = ui.getSession();
        // A UI without a session gets no refresh.
        if (session == null) {
            return;
        }

        // Unlocking in finally keeps the session from staying locked if a table update or the push
        // throws.
        session.lock();
        try {
            refresher.updateClientTable();
            refresher.updateGroupTable();
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        logger.debug("Refreshing tables failed: ", t);
    }

    @Override
    public void onSuccess(@Nullable2 final Void x) {
        refreshTables(x);
    }

}
