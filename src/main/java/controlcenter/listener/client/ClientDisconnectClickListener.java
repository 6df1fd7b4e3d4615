/*
 * Builds a confirmation dialog once, in the constructor, and opens it each time the button is
 * clicked. When the user confirms, it writes an audit entry, asks the retained store to disconnect
 * the client and reloads the page. The LWT checkbox in the dialog decides whether the will message
 * is published, and the store receives the negated checkbox value.
 */
package controlcenter.listener.client;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import annotation.NotNull;
import audit.AuditLog;
import app.dialog.ConfirmWindow;
import store.RetainedStore;
import session.SessionInfo.SessionType;

public class ClientDisconnectClickListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final @NotNull RetainedStore retainedStore;
    private final @NotNull CheckBox lwtCheckBox;
    private final @NotNull ConfirmWindow confirmWindow;
    private final boolean showSessionWarning;
    private final boolean lwtEnabled;


    public ClientDisconnectClickListener(
            final @NotNull UI ui, @NotNull final String clientId, final boolean showSessionWarning, final boolean lwtEnabled, final @NotNull RetainedStore retainedStore) {

        this.ui = ui;
        this.clientId = clientId;
        this.showSessionWarning = showSessionWarning;
        this.lwtEnabled = lwtEnabled;
        this.retainedStore = retainedStore;

        // Both the window and the checkbox must exist before initPopUp runs, because it configures
        // them and wires the OK handler.
        confirmWindow = new ConfirmWindow(ui, "Disconnect client?");
        lwtCheckBox = new CheckBox("Publish LWT");

        initPopUp();
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // The same window instance is re-added on every click. It is centered and raised only
        // after it has been attached to the UI.
        ui.addWindow(confirmWindow);
        confirmWindow.center();
        confirmWindow.bringToFront();
    }

    private void initPopUp() {

        lwtCheckBox.setValue(lwtEnabled);

        // When lwtEnabled is false, the box stays unchecked and cannot be changed. Every
        // disconnect then passes true as the store's second argument.
        if(!lwtEnabled) {
            lwtCheckBox.setEnabled(false);
        }

        final Button okButton = confirmWindow.getOkButton();
        okButton.setCaption("Disconnect");
        okButton.setIcon(FontAwesome.STOP_CIRCLE_O);
        okButton.addClickListener(this::onDisconnectConfirmed);

        final VerticalLayout layout = confirmWindow.getContentLayout();
        layout.addComponent(new Label("Do you want to disconnect this client?<br/><br/>", ContentMode.HTML));
        if (showSessionWarning) {
            final Label label = new Label("If you disconnect this client, all session data will be deleted");
            label.setStyleName("hmq-confirm-info");
            layout.addComponent(label);
        }
        layout.addComponent(lwtCheckBox);
    }

    @VisibleForTesting
    @NotNull Window getWindow(){return confirmWindow;}

    /**
     * If the UI has no session, the handler returns early and nothing is logged or disconnected.
     */
    private void onDisconnectConfirmed(@SuppressWarnings("unused") final Button.ClickEvent event) {

        final VaadinSession session = ui.getSession();
        if (session == null) {
            // UI is not attached to a session
            return;
        }
        // The attribute is cast and passed on as-is, so a missing username reaches the store as
        // null.
        final String user = (String) session.getAttribute("username");

        AuditLog.log(ui, "Forced client disconnect for client with id \"{}\" " + (lwtCheckBox.getValue() ? "with" : "without") + " will message", clientId);

        // The second argument is the inverse of the checkbox: checked gives false and unchecked
        // gives true.
        retainedStore.disconnectClient(clientId, !lwtCheckBox.getValue(), SessionType.CONTROL_CENTER, user);
        // reload page
        ui.getPage().reload();

    }

}
