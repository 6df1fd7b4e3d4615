/*
 * Shows a confirmation dialog that removes a client's stored session through the retained store.
 * Each click resets the dialog's texts and buttons, because a failed removal rewrites them.
 * Confirming writes an audit entry and starts an asynchronous removal. Success closes the popups
 * and reloads the page. Failure reports the error, replaces the texts with a message, leaves only
 * an Ok button and pushes the change to the browser. The callbacks run through directExecutor, so
 * they run on the thread that completes the future, which is why they take the session lock.
 */
package controlcenter.listener.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import annotation.NotNull;
import annotation.Nullable;
import audit.AuditLog;
import app.controlcenter.UiUtils;
import app.dialog.ConfirmWindow;
import errors.ErrorReporter;
import store.RetainedStore;
import session.SessionInfo.SessionType;

public class InvalidateSessionClickListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final boolean disconnectClient;
    private final @NotNull RetainedStore retainedStore;
    /**
     * Package-visible and non-final so tests can read or replace the label that the failure path
     * rewrites.
     */
    @VisibleForTesting @NotNull Label contentLabel;

    private final @NotNull Label infoLabel;
    private final @NotNull ConfirmWindow confirmWindow;


    public InvalidateSessionClickListener(
            final @NotNull UI ui, final @NotNull String clientId, final boolean disconnectClient, final @NotNull RetainedStore retainedStore) {
        this.ui = ui;
        this.clientId = clientId;
        this.disconnectClient = disconnectClient;
        this.retainedStore = retainedStore;

        confirmWindow = new ConfirmWindow(ui, "Remove session?");

        contentLabel = new Label();
        infoLabel = new Label();

        initPopUp();
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // The texts are set here rather than in initPopUp, so a dialog reopened after a failure
        // shows the original question again.
        if (disconnectClient) {
            contentLabel.setValue("<b>Do you want to disconnect this client and remove its session data?</b><br/><br/>");
        } else {
            contentLabel.setValue("<b>Do you want to remove the session data of this client?</b><br/><br/>");
        }
        infoLabel.setValue("By removing the session of a client, all queued messages, subscriptions and other session information will be lost.<br/>");

        final VaadinSession session = ui.getSession();
        if (session == null) {
            // UI is not attached to a session
            return;
        }
        // The component changes are made while holding the session lock. The lock is released in
        // finally even if a call throws.
        session.lock();
        try {
            // This undoes the failure layout: the Ok caption and icon, the right alignment and the
            // hidden OK button.
            final Button cancelBtn = confirmWindow.getCancelButton();
            cancelBtn.setIcon(FontAwesome.TIMES);
            cancelBtn.setCaption("Cancel");
            confirmWindow.getButtonBar().setComponentAlignment(cancelBtn, Alignment.MIDDLE_LEFT);
            confirmWindow.getOkButton().setVisible(true);
            ui.addWindow(confirmWindow);
            confirmWindow.center();
            confirmWindow.bringToFront();

        } finally {
            session.unlock();
        }
    }

    private void initPopUp() {
        confirmWindow.addStyleName("hmq-invalidate-session-popup");

        final VerticalLayout layout = confirmWindow.getContentLayout();

        contentLabel.setContentMode(ContentMode.HTML);
        infoLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(contentLabel);
        layout.addComponent(infoLabel);

        final Button okButton = confirmWindow.getOkButton();
        okButton.setCaption("Remove");
        okButton.setIcon(FontAwesome.CHECK);
        // The handler is registered once, so each confirmation starts exactly one removal.
        okButton.addClickListener(event -> {
            final VaadinSession session = ui.getSession();
            if (session == null) {
                // UI is not attached to a session
                return;
            }
            final String user = (String) session.getAttribute("username");

            AuditLog.log(ui, "Forced session delete for client with id \"{}\"", clientId);

            // The Boolean result is never inspected. Any successful completion, whether true,
            // false or null, closes the dialog and reloads.
            final ListenableFuture<Boolean> removeFuture = retainedStore.removeSession(clientId, SessionType.CONTROL_CENTER, user);
            Futures.addCallback(removeFuture, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable final Boolean result) {
                    // VaadinSession's lock is reentrant, so this also works if the future was
                    // already done and the callback runs inside the click handler.
                    session.lock();
                    try {
                        UiUtils.removeBrowserPopups(ui);
                        confirmWindow.close();
                        ui.getPage().reload();
                    } finally {
                        session.unlock();
                    }
                }
                @Override
                public void onFailure(@NotNull final Throwable t) {
                    ErrorReporter.report(t);
                    contentLabel.setValue("It is not possible to remove this session right now. Please reload this page and try again.");
                    infoLabel.setValue("");

                    final Button cancelBtn = confirmWindow.getCancelButton();
                    cancelBtn.setIcon(FontAwesome.CHECK);
                    cancelBtn.setCaption("Ok");
                    session.lock();
                    try {
                        // The UI is updated under the lock, and push sends the change to the
                        // browser, since no request is in progress here.
                        confirmWindow.getButtonBar().setComponentAlignment(cancelBtn, Alignment.MIDDLE_RIGHT);
                        okButton.setVisible(false);
                        ui.push();
                    } finally {
                        session.unlock();
                    }
                }
            }, MoreExecutors.directExecutor());
        });
    }

    @VisibleForTesting
    @NotNull ConfirmWindow getPopUp(){return confirmWindow;}
}
