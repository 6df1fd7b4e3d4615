/*
 * Shows a confirmation dialog for removing one topic subscription of a client. The dialog is built
 * once by initPopUp during construction and reopened on each click. Confirming writes an audit
 * entry naming the topic and client, calls unsubscribe on the client service and reloads the page.
 */
package controlcenter.listener.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.html.HtmlEscapers;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import audit.AuditLog;
import app.dialog.ConfirmWindow;
import client.ClientService;

public class UnsubscribeClickListener implements Button.ClickListener {

    private final ClientService clientService;
    private final String clientId;
    private final String topic;
    private final UI ui;
    /**
     * Non-final because it is assigned inside initPopUp rather than directly in the constructor.
     */
    private ConfirmWindow confirmWindow;

    public UnsubscribeClickListener(final ClientService clientService, final String clientId, final String topic, final UI ui) {
        this.clientService = clientService;
        this.clientId = clientId;
        this.topic = topic;
        this.ui = ui;

        initPopUp();
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // The dialog built in the constructor is reused, so its content is added only once.
        ui.addWindow(confirmWindow);
        confirmWindow.center();
        confirmWindow.bringToFront();
    }

    private void initPopUp() {
        confirmWindow = new ConfirmWindow(ui, "Unsubscribe?");

        Button okButton = confirmWindow.getOkButton();
        okButton.setCaption("Unsubscribe");
        okButton.setIcon(FontAwesome.CHECK);
        okButton.addClickListener(new Button.ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // The audit entry is attributed to UI.getCurrent(), the UI of the request being
                // handled, rather than to the stored ui field.
                AuditLog.log(UI.getCurrent(), "Removed subscription on topic \"{}\" for client with id \"{}\"", topic, clientId);
                clientService.unsubscribe(clientId, topic);

                // The reload runs after unsubscribe returns, so the refreshed page reflects the
                // removal.
                ui.getPage().reload();
            }
        });

        // The content shows the question, then the topic. String.valueOf turns a null topic into
        // the text null.
        VerticalLayout layout = confirmWindow.getContentLayout();
        layout.addComponent(new Label("Do you want to unsubscribe from this topic?<br/><br/>", ContentMode.HTML));
        // the topic comes from the client, so it is escaped before it goes into HTML
        Label topicLabel = new Label("<b>Topic</b><br/>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(topic)), ContentMode.HTML);
        topicLabel.setStyleName("hmq-confirm-info");
        layout.addComponent(topicLabel);
    }

    @VisibleForTesting
    Window getPopUp() {
        return confirmWindow;
    }

}
