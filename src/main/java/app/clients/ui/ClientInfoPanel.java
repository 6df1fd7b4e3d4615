/*
 * Builds the detail panel for one client: a restrictions section with queue limits, plus bandwidth
 * and message-size limits when the client is connected, followed by a proxy protocol section that
 * appears only when the permission check passes. The constructor pulls the queue config,
 * connection info and session out of the ClientDetails and stores null for any part that is
 * absent. It then builds every component at once. The connected flag decides which rows are shown,
 * and connection is read only while that flag is true.
 */
package app.clients.ui;

import annotation.NotNull2;
import app.controlcenter.UiUtils;
import app.controlcenter2.ControlCenterService2;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import client.model.ClientConnectionInfo;
import client.model.ClientDetails;
import client.model.ClientSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import controlcenter.auth.PermissionChecks;
import java.text.NumberFormat;
import org.apache.commons.lang3.StringUtils;
import queue.MessageQueueConfig;

/**
 * Shows the restrictions and proxy information of a client.
 */
class ClientInfoPanel extends VerticalLayout {
    private final ViewContext infoFactory;
    private final ClientConnectionInfo connection;
    private final MessageQueueConfig queueSettings;
    private final ClientSession proxyClient;
    /**
     * True only when connection details exist and report a connected client. It picks the status
     * icon in the heading, adds the three connection-based rows, and allows proxy details to be
     * shown.
     */
    private final boolean hasLimits;
    private final NumberFormat numberFormat;
    private final ControlCenterService2 securityContext;
    private final String principal;

    ClientInfoPanel(final ClientDetails clientDetails, final ViewContext infoFactory,
                    @NotNull2 final ControlCenterService2 securityContext, @NotNull2 final String principal) {
        // Session information and connection details can each be missing. In that case the derived
        // fields stay null instead of the constructor failing, and the label builders fall back to
        // their "Not Set" or placeholder text.
        queueSettings = clientDetails.getSessionInformation() != null ? clientDetails.getSessionInformation().getQueueConfig() : null;
        connection = clientDetails.getConnectionDetails() != null ? clientDetails.getConnectionDetails().getConnectionInfo() : null;
        proxyClient = clientDetails.getSessionInformation() != null ? clientDetails.getSessionInformation().getSession() : null;
        hasLimits = clientDetails.getConnectionDetails() != null && clientDetails.getConnectionDetails().isConnected();
        this.infoFactory = infoFactory;
        // Formats the queue size with grouping that comes from the shared view context, so numbers
        // match the rest of the view.
        this.numberFormat = infoFactory.getNumberFormat();
        this.securityContext = securityContext;
        this.principal = principal;

        // Components are built eagerly here, so every field above must be assigned before this
        // call, because the builders read them directly.
        buildContent();
    }

    private void buildContent() {
        setSpacing(true);
        setMargin(false);

        final VerticalLayout configuredLimits = buildRestrictionsSection();
        addComponent(configuredLimits);

        // The proxy section is left out entirely unless this user may see proxy data.
        if (PermissionChecks.canViewProxyInfo(securityContext, principal)) {
            final VerticalLayout proxyInfo = buildProxySection();
            addComponent(proxyInfo);
        }
    }

    private VerticalLayout buildRestrictionsSection() {
        final VerticalLayout limitsContent = new CompactVerticalLayout();
        limitsContent.setSpacing(false);
        limitsContent.setMargin(false);

        final HorizontalLayout limitsHeader = new CompactHorizontalLayout();
        limitsHeader.setStyleName("hmq-info-heading");
        limitsHeader.setSpacing(false);
        limitsHeader.setMargin(false);

        final Label limitsLabel = new Label("Restrictions");
        // The heading icon shows hasLimits, so a disconnected client gets the negative status next
        // to "Restrictions".
        limitsHeader.addComponents(limitsLabel, infoFactory.createStatusIcon(hasLimits));
        limitsContent.addComponent(limitsHeader);
        addLimitLabels(limitsContent);

        return limitsContent;
    }

    private void addLimitLabels(final VerticalLayout content) {
        final Label inboundQoSLabel = new Label("Maximum Bytes per Second Inbound");
        final Label outboundQoSLabel = new Label("Maximum Bytes per Second Outbound");
        final Label maxMessageSizeLabel = new Label("Maximum Message Size");
        final Label maxQueueSizeLabel = new Label("Maximum Message Queue Size");
        final Label dropStrategyLabel = new Label("Drop Strategy for Queued Messages");
        inboundQoSLabel.setStyleName("hmq-key");
        outboundQoSLabel.setStyleName("hmq-key");
        maxMessageSizeLabel.setStyleName("hmq-key");
        maxQueueSizeLabel.setStyleName("hmq-key");
        dropStrategyLabel.setStyleName("hmq-key");
        // These defaults stay visible whenever queueSettings is null, because the branch below
        // only overwrites them when a queue config exists.
        final Label maxQueueSizeValue = new Label("Not Set");
        final Label dropStrategyValue = new Label("Not Set");
        maxQueueSizeValue.setStyleName("hmq-value");
        dropStrategyValue.setStyleName("hmq-value");

        if (queueSettings != null) {
            maxQueueSizeValue.setValue(numberFormat.format(queueSettings.getMaxQueueSize()) + " Messages");
            // Turns the enum constant into readable text by lowercasing it, replacing underscores
            // with spaces and capitalising the first letter, so FOO_BAR becomes "Foo bar".
            final String strategy =
                    StringUtils.capitalize(queueSettings.getDropStrategy().name().toLowerCase().replace('_', ' '));
            dropStrategyValue.setValue(strategy);
        }

        // A connected client gets five key/value pairs and a disconnected one only the two queue
        // rows. A limit of zero or less means no limit: inbound 0 shows "Unlimited", while max
        // message size 0 shows "Not Set".
        if (hasLimits) {
            final Label inboundQoSValue = new Label(
                    (connection.getMaxInboundBytesPerSecond() > 0L) ? UiUtils.formatBytes(connection.getMaxInboundBytesPerSecond()) : "Unlimited");

            final Label outboundQoSValue = new Label(
                    (connection.getMaxOutboundBytesPerSecond() > 0L) ? UiUtils.formatBytes(connection.getMaxOutboundBytesPerSecond()) : "Unlimited");

            final Label maxMessageSizeValue = new Label(
                    (connection.getMaxMessageSize() > 0L) ? UiUtils.formatBytes(connection.getMaxMessageSize()) : "Not Set");

            inboundQoSValue.setStyleName("hmq-value");
            outboundQoSValue.setStyleName("hmq-value");
            maxMessageSizeValue.setStyleName("hmq-value");
            // Key and value labels are added alternately, so the vertical layout reads as
            // key/value pairs in this fixed order.
            content.addComponents(inboundQoSLabel, inboundQoSValue, outboundQoSLabel, outboundQoSValue,
                    maxMessageSizeLabel, maxMessageSizeValue,
                    maxQueueSizeLabel, maxQueueSizeValue, dropStrategyLabel, dropStrategyValue);
        } else {
            content.addComponents(maxQueueSizeLabel, maxQueueSizeValue, dropStrategyLabel, dropStrategyValue);
        }
    }

    private VerticalLayout buildProxySection() {
        final VerticalLayout proxyContent = new CompactVerticalLayout();
        proxyContent.setStyleName("hmq-sub-info");
        proxyContent.setSpacing(false);
        proxyContent.setMargin(false);

        final HorizontalLayout proxyHeader = new CompactHorizontalLayout();
        proxyHeader.setStyleName("hmq-info-heading");
        proxyHeader.setSpacing(false);
        proxyHeader.setMargin(false);
        final Label proxyLabel = new Label("Proxy Protocol");

        proxyHeader.addComponents(proxyLabel, infoFactory.createProxyProtocolIcon());
        proxyContent.addComponent(proxyHeader);
        // Proxy details need a connected client whose connection reports proxy info. Otherwise the
        // section shows a single placeholder line under the heading.
        if (hasLimits && connection.hasProxyInfo()) {
            addProxyLabels(proxyContent);
        } else {
            final Label noProxyInformation = new Label("No Proxy Information Available");
            noProxyInformation.setStyleName("hmq-key");
            proxyContent.addComponent(noProxyInformation);
        }

        return proxyContent;
    }

    private void addProxyLabels(final VerticalLayout content) {
        final Label srcIpPortLabel = new Label("Source IP/Port");
        final Label dstIpPortLabel = new Label("Destination IP/Port");
        final Label additionalTlvsLabel = new Label("Additional TLVs");
        srcIpPortLabel.setStyleName("hmq-key");
        dstIpPortLabel.setStyleName("hmq-key");
        additionalTlvsLabel.setStyleName("hmq-key");
        final String srcIp = connection.getProxySourceIp() + ":" + connection.getProxySourcePort();
        final String dstIp = connection.getProxyDestinationIp() + ":" + connection.getProxyDestinationPort();
        final Label srcIpValue = new Label(srcIp);
        final Label dstIpValue = new Label(dstIp);

        // TLVs count as present only when the list is non-null and has at least one entry. Both an
        // empty list and null give "Not Present".
        final boolean exists = connection.getProxyTlvs() != null && connection.getProxyTlvs().size() != 0;
        final String additionalTlvs = (exists) ? "Present" : "Not Present";
        // The dialog is built even when there are no TLVs. createWindowLink receives the exists
        // flag along with the dialog and the two texts.
        final Window dialog = infoFactory.createTlvWindow(connection
                .getProxyTlvs());
        final String fullLogMessage;
        // The inspection message names the client id only when session information was available.
        // Without it, the generic text is used.
        if (proxyClient != null) {
            fullLogMessage = "Inspected proxy protocol TLVs for client with id \"" + proxyClient.getClientId()
                    + "\"";
        } else {
            fullLogMessage = "Inspected proxy protocol TLVs";
        }
        final Component additionalTlvsValue = infoFactory.createWindowLink(exists, "(show TLVs)",
                additionalTlvs, dialog, fullLogMessage);

        srcIpValue.setStyleName("hmq-value");
        dstIpValue.setStyleName("hmq-value");
        additionalTlvsValue.setStyleName("hmq-value");

        content.addComponents(srcIpPortLabel, srcIpValue, dstIpPortLabel, dstIpValue, additionalTlvsLabel,
                additionalTlvsValue);
    }
}
