package app.clients.ui;

import annotation.Nullable;
import app.dialog.HelpWindow;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HelpButton;
import app.ui.buttons.CloseWindowButton;
import audit.AuditLog;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import mqtt.message.Qos;
import topic.Account;

import java.text.NumberFormat;
import java.util.List;

/**
 * What the panels of the client detail view share: the UI, the number format, and the small
 * components they build alike.
 */
public class ViewContext {

    private final UI ui;
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    ViewContext(final UI ui) {
        this.ui = ui;
    }

    public UI getUi() {
        return ui;
    }

    public NumberFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * @return a green check for true, a grey cross for false.
     */
    public Label createStatusIcon(final boolean active) {
        final Label icon = new Label();
        icon.setIcon(active ? FontAwesome.CHECK_CIRCLE : FontAwesome.TIMES_CIRCLE);
        icon.setStyleName(active ? "hmq-status-active" : "hmq-status-inactive");
        return icon;
    }

    public Label createProxyProtocolIcon() {
        final Label icon = new Label();
        icon.setIcon(FontAwesome.EXCHANGE);
        return icon;
    }

    public Window createTlvWindow(@Nullable final List<String> tlvs) {
        return createTextWindow("Proxy Protocol TLVs", tlvs == null ? "" : String.join("\n", tlvs));
    }

    /**
     * @return a window that shows the text in full, not yet opened.
     */
    public Window createTextWindow(final String title, final String text) {
        final HelpWindow window = new HelpWindow(ui);
        window.setCaption(title);
        final VerticalLayout layout = new CompactVerticalLayout();
        layout.setMargin(true);
        final Label label = new Label(text);
        label.setStyleName("hmq-window-text");
        layout.addComponents(label, new CloseWindowButton(window, false, "Close"));
        window.setContent(layout);
        return window;
    }

    /**
     * @param expandable whether the text is cut and the link opens the window with all of it.
     */
    public Component createExpandableText(final boolean expandable, final String linkText, final String text,
                                          @Nullable final Window window) {
        return createWindowLink(expandable, linkText, text, window, null);
    }

    /**
     * Like {@link #createExpandableText}, and opening the window writes the audit entry.
     */
    public Component createAuditedExpandableText(final boolean expandable, final String linkText, final String text,
                                                 @Nullable final Window window, final String audit) {
        return createWindowLink(expandable, linkText, text, window, audit);
    }

    /**
     * @param exists whether there is something to show: only then the link follows the text.
     * @param audit  the audit entry written when the window is opened; null for none.
     */
    public Component createWindowLink(final boolean exists, final String linkText, final String text, @Nullable final Window window,
                                      @Nullable final String audit) {
        final Label label = new Label(text);
        if (!exists || window == null) {
            return label;
        }
        final Button link = new Button(linkText, event -> {
            if (audit != null) {
                AuditLog.log(ui, "{}", audit);
            }
            ui.addWindow(window);
            window.center();
            window.bringToFront();
        });
        link.setStyleName(ValoTheme.BUTTON_LINK);
        link.addStyleName(ValoTheme.BUTTON_SMALL);
        final HorizontalLayout layout = new CompactHorizontalLayout();
        layout.setSpacing(true);
        layout.addComponents(label, link);
        return layout;
    }

    public HelpButton createSessionHelpButton() {
        final HelpButton help = new HelpButton("Session", ui);
        help.addTextLines("The session of the client as the node that owns its client id holds it.",
                "A disconnected session ends when its expiry interval has passed; until then the messages for the client are queued.");
        return help;
    }

    public HelpButton createConnectionHelpButton() {
        final HelpButton help = new HelpButton("Connection", ui);
        help.addTextLines("The connection of the client as the node that holds it read it from the client's CONNECT.");
        return help;
    }

    public Label createQosLabel(final Account subscription) {
        return new Label(String.valueOf(subscription.getQos().getValue()));
    }

    /**
     * The qualities of service that a subscription added in the view may take.
     */
    public enum QosOption {
        QOS_0("QoS 0", Qos.AT_MOST_ONCE),
        QOS_1("QoS 1", Qos.AT_LEAST_ONCE),
        QOS_2("QoS 2", Qos.EXACTLY_ONCE);

        private final String caption;
        private final Qos qos;

        QosOption(final String caption, final Qos qos) {
            this.caption = caption;
            this.qos = qos;
        }

        public static Qos toQos(final QosOption option) {
            return option.qos;
        }

        @Override
        public String toString() {
            return caption;
        }
    }
}
