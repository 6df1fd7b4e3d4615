/*
 * Builds the read-only Connection section of a client detail page as a vertical stack of key/value
 * labels. The constructor pulls the connection and session values out of the ClientDetails
 * wrappers. buildHeading then adds a heading row with a help button and picks one of three bodies:
 * full details, a warning that the data could not be loaded, or a plain "not available" note. The
 * details body hides the client IP, username and password behind PermissionChecks for the given
 * principal. Long values and the password open in windows made by the ViewContext.
 */
package app.clients.ui;

import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.controlcenter2.ControlCenterService2;
import app.layout.CompactHorizontalLayout;
import app.packet.HelpButton;

import annotation.NotNull2;

import client.model.ClientConnectionInfo;
import client.model.ClientDetails;
import client.model.ClientSession;

import controlcenter.auth.PermissionChecks;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

class ConnectionInfoPanel extends VerticalLayout {
    /**
     * True only when the connection wrapper exists and reports itself loaded; buildHeading
     * combines it with the session's connected flag to choose between full details and the
     * load-failure warning.
     */
    private final boolean cleanStart;
    @NotNull2
    private final ClientConnectionInfo connectionDetails;
    @NotNull2
    private final ClientSession sessionDetails;
    @NotNull2
    private final ViewContext viewContext;

    @NotNull2
    private final ControlCenterService2 securityConfig;
    @NotNull2
    private final String principal;

    ConnectionInfoPanel(
            @NotNull2 final ClientDetails clientDetails,
            @NotNull2 final ViewContext viewContext,
            @NotNull2 final ControlCenterService2 securityConfig,
            @NotNull2 final String principal) {
        this.securityConfig = securityConfig;
        this.principal = principal;
        setSpacing(false);
        setMargin(false);
        // A missing connection wrapper leaves connectionDetails null and cleanStart false, so a
        // connected session then gets the warning branch instead of details.
        connectionDetails = clientDetails.getConnection() != null ? clientDetails.getConnection().getValue() : null;
        cleanStart = clientDetails.getConnection() != null && clientDetails.getConnection().isLoaded();
        sessionDetails = clientDetails.getSession() != null ? clientDetails.getSession().getValue() : null;
        this.viewContext = viewContext;
        // Must run after every field is assigned, because the branch it takes reads sessionDetails
        // and cleanStart.
        buildHeading();
    }

    private void buildHeading() {
        final HorizontalLayout headingRow = new CompactHorizontalLayout();
        headingRow.setStyleName("hmq-info-heading");
        headingRow.setSpacing(false);
        headingRow.setMargin(false);
        final Label heading = new Label("Connection");
        final HelpButton helpButton = viewContext.createConnectionHelpButton();
        headingRow.addComponents(heading, helpButton);
        addComponent(headingRow);
        // Details are built only for a connected session whose connection data loaded;
        // buildDetails reads sessionDetails without a null check, which this condition covers.
        if ((sessionDetails != null) && (sessionDetails.isConnected()) && (cleanStart)) {
            buildDetails();
        } else if ((sessionDetails != null) && (sessionDetails.isConnected()) && (!cleanStart)) {
            final HorizontalLayout iconLayout = new CompactHorizontalLayout();
            iconLayout.addStyleName("hmq-icon-text-warning");
            iconLayout.setSpacing(false);
            iconLayout.setMargin(false);
            final Label text = new Label("Connection information could not be loaded at the moment. "
                    + "Please refresh page to try again");
            text.setStyleName("hmq-key");
            final Label icon = new Label();
            icon.setIcon(FontAwesome.WARNING);
            iconLayout.addComponents(icon, text);
            addComponent(iconLayout);
        } else {
            final Label info = new Label("No Connection Information Available");
            info.setStyleName("hmq-key");
            addComponent(info);
        }
    }

    /**
     * Keys and values are added interleaved into this single vertical column, so each key label
     * sits directly above its value, and the order of the final addComponents call fixes the
     * on-screen order.
     */
    private void buildDetails() {
        final Label key1 = new Label("Client IP");
        final Label key2 = new Label("Clean Start");
        final Label key3 = new Label("Username");
        final Label key4 = new Label("Password");
        final Label key5 = new Label("MQTT Version");
        final Label key6 = new Label("Keep-Alive");
        final Label key7 = new Label("Listener");
        final Label key8 = new Label("Connected Node");
        key1.setStyleName("hmq-key");
        key2.setStyleName("hmq-key");
        key3.setStyleName("hmq-key");
        key4.setStyleName("hmq-key");
        key5.setStyleName("hmq-key");
        key6.setStyleName("hmq-key");
        key7.setStyleName("hmq-key");
        key8.setStyleName("hmq-key");
        final Label val1 = new Label(PermissionChecks.canViewIp(securityConfig, principal)
                ? connectionDetails.getClientIp() : "********");
        final Label val2 = new Label(connectionDetails.isCleanStart() ? "True" : "False");
        final String username = connectionDetails.getUsername();
        // True only when a username exists and is longer than 30 characters, the same cut-off
        // passed to abbreviate below; only then is a full-text window made and a "(show more)"
        // link offered.
        final boolean usernamePresent = ((username != null) && username.length() > 30);
        final boolean passwordPresent = connectionDetails.hasPassword();
        final Window usernameWindow =
                usernamePresent ? viewContext.createTextWindow("Username", username) : null;
        // The password window is made only when the client sent a password; otherwise null is
        // passed and the text reads "Not Present" with no link.
        final Window passwordWindow = passwordPresent
                ? viewContext.createTextWindow("Password", connectionDetails.getPassword())
                : null;
        final String usernameDetailText = username != null ? username : "Not Present";
        Component val3;
        if (PermissionChecks.canViewUsername(securityConfig, principal)) {
            // abbreviate with width 30 shows a 45-character username as its first 27 characters
            // plus "...", while one of 30 characters or fewer is shown whole, matching
            // usernamePresent.
            val3 = viewContext.createExpandableText(usernamePresent, "(show more)",
                    StringUtils.abbreviate(usernameDetailText, 30), usernameWindow);
        } else {
            val3 = new Label("********");
        }
        Component val4;
        if (PermissionChecks.canInspectPassword(securityConfig, principal)) {
            // The password is reached through the audited variant, given a message that names the
            // client id from the session; the inline text only ever shows asterisks or "Not
            // Present".
            val4 = viewContext.createAuditedExpandableText(passwordPresent, "(show password)",
                    passwordPresent ? "******" : "Not Present", passwordWindow,
                    "Inspected password for client with id \"" + sessionDetails.getClientId() + "\"");
        } else {
            val4 = new Label("********");
        }
        final Label val5 = new Label(connectionDetails.getMqttVersion());
        // NumberFormat.getInstance uses the default locale, so a keep-alive of 60000 shows as
        // "60,000 Seconds" under an English locale.
        final Label val6 = new Label(
                NumberFormat.getInstance().format(connectionDetails.getKeepAlive()) + " Seconds");
        final String message;
        // A listener name, when present, goes on a second line via a <br/> tag, which is why val7
        // is created in HTML content mode.
        if (connectionDetails.getListenerName() != null) {
            message = connectionDetails.getListenerType() + " at " + connectionDetails.getListenerAddress() + ":"
                    + connectionDetails.getListenerPort() + "<br/>" + "Name: " + connectionDetails.getListenerName();
        } else {
            message = connectionDetails.getListenerType() + " at " + connectionDetails.getListenerAddress() + ":"
                    + connectionDetails.getListenerPort();
        }
        final Label val7 = new Label(message, ContentMode.HTML);
        final Label val8 = new Label(sessionDetails.getConnectedNode());
        val1.setStyleName("hmq-value");
        val2.setStyleName("hmq-value");
        val3.setStyleName("hmq-value");
        val4.setStyleName("hmq-value");
        val5.setStyleName("hmq-value");
        val6.setStyleName("hmq-value");
        val7.setStyleName("hmq-value");
        val8.setStyleName("hmq-value");
        addComponents(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7,
                val7, key8, val8);
    }
}
