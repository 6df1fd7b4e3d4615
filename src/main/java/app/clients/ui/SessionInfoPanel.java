/*
 * Builds the Session section of a client detail page as a vertical stack of key/value labels. The
 * ViewContext supplies the help button, the number format and the expandable client id. Every
 * value is read from the ClientSession once, while the panel is constructed, so the panel shows a
 * snapshot and the "expires in" figure is fixed at build time.
 */
package app.clients.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.layout.CompactHorizontalLayout;
import app.packet.HelpButton;

import client.model.ClientSession;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

class SessionInfoPanel extends VerticalLayout {
    private final ViewContext context;
    private final ClientSession session;
    private final NumberFormat durationFormat;

    SessionInfoPanel(final ClientSession session, final ViewContext viewContext) {
        this.session = session;
        this.context = viewContext;
        durationFormat = viewContext.getNumberFormat();
        setSpacing(false);
        setMargin(false);
        buildLayout();
    }

    private void buildLayout() {
        final HorizontalLayout headingRow = new CompactHorizontalLayout();
        headingRow.setStyleName("hmq-info-heading");
        headingRow.setSpacing(false);
        headingRow.setMargin(false);
        final Label title = new Label("Session");
        final HelpButton helpButton = context.createSessionHelpButton();
        headingRow.addComponents(title, helpButton);
        addComponent(headingRow);
        Label key1 = new Label("Client ID");
        Label key2 = new Label("Session Created At");
        Label key3 =
                new Label(session.isConnected() ? "Connected Since" : "Disconnected Since");
        Label key4 = new Label("Session Expiry Interval");
        Label key5 = new Label("Session Expires In");
        Label key6 = new Label("Message Queue Size");
        key1.setStyleName("hmq-key");
        key2.setStyleName("hmq-key");
        key3.setStyleName("hmq-key");
        key4.setStyleName("hmq-key");
        key5.setStyleName("hmq-key");
        key6.setStyleName("hmq-key");
        String clientId = session.getClientId();
        final Window idWindow = context.createTextWindow("Client Identifier", clientId);
        // abbreviate to 27 shows a 40-character id as 24 characters plus "...", and the "(show
        // more)" link is offered only when the id is longer than 27.
        final Component val1 = context.createExpandableText(clientId.length() > 27, "(show more)",
                StringUtils.abbreviate(clientId, 27), idWindow);
        // A zero or negative timestamp is treated as missing and shown as "Not Present".
        Label val2 = new Label(session.getCreatedAt() > 0
                ? new LocalDateTime(session.getCreatedAt()).toString("yyyy-MM-dd HH:mm:ss")
                : "Not Present");
        Label val3 = new Label(session.getConnectionChangedAt() > 0
                ? new LocalDateTime(session.getConnectionChangedAt()).toString("yyyy-MM-dd HH:mm:ss")
                : "Not Present");
        // The creation time is computed and added to the layout, but it is kept hidden.
        key2.setVisible(false);
        val2.setVisible(false);
        final long sessionExpiryInterval = session.getSessionExpiryInterval();
        Label val4 = new Label(durationFormat.format(sessionExpiryInterval) + " Seconds");
        // Seconds since the last connect or disconnect are subtracted from the expiry interval: an
        // interval of 3600 with a disconnect 600 seconds ago gives 3000, formatted by
        // durationFormat.
        long passedTime = (System.currentTimeMillis() - session.getConnectionChangedAt()) / 1000;
        Label val5 = new Label(
                durationFormat.format(sessionExpiryInterval - passedTime) + " Seconds");
        Label val6 = new Label(durationFormat.format(session.getQueueSize()) + " Messages");
        val2.setStyleName("hmq-value");
        val3.setStyleName("hmq-value");
        val4.setStyleName("hmq-value");
        val5.setStyleName("hmq-value");
        val6.setStyleName("hmq-value");
        addComponents(key1, val1, key2, val2, key3, val3);
        // The remaining-time row is added only for a disconnected session, and it is placed before
        // the interval row, so the display order differs from the key numbering.
        if (!session.isConnected()) {
            addComponents(key5, val5);
        }
        addComponents(key4, val4, key6, val6);
    }
}
