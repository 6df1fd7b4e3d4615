/*
 * Handles the delete button for the dropped-message tables. A click opens a confirmation window,
 * and nothing is deleted unless its OK button, relabelled Delete, is clicked. That button writes
 * an audit entry, closes the window and starts the asynchronous clearing. When clearing completes,
 * the tables are refreshed.
 */
package actions;

import app.dialog.ConfirmWindow;
import app.service.DroppedMessageService;
import app.ui.droppedmessages.DroppedMessageTablesLayout;
import audit.AuditLog;
import ui.callbacks.TableRefreshCallback;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

/**
 * Asks, then deletes the dropped messages counted per client and per shared subscription group, and
 * shows the tables again.
 */
public class DeleteDataClickListener implements Button.ClickListener {

    private final DroppedMessageService dataService;
    private final DroppedMessageTablesLayout tables;
    private final UI ui;

    public DeleteDataClickListener(final DroppedMessageService dataService, final DroppedMessageTablesLayout tables, final UI ui) {
        this.dataService = dataService;
        this.tables = tables;
        this.ui = ui;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        final ConfirmWindow confirmWindow = new ConfirmWindow(ui, "Delete Data?");
        confirmWindow.getContentLayout().addComponent(new Label("The dropped message data of all clients and shared subscription groups is deleted. Deleted data cannot be recovered."));
        final Button okButton = confirmWindow.getOkButton();
        okButton.setCaption("Delete");
        okButton.setIcon(FontAwesome.TRASH_O);
        // The audit entry is written before clearing starts, so it is recorded even if clearing
        // later fails.
        okButton.addClickListener(click -> {
            AuditLog.log(ui, "Deleted the dropped message data");
            confirmWindow.close();
            // With directExecutor, TableRefreshCallback runs on whichever thread completes the
            // clearing future.
            Futures.addCallback(dataService.clearDroppedMessages(), new TableRefreshCallback(ui, tables), MoreExecutors.directExecutor());
        });
        confirmWindow.show();
    }
}
