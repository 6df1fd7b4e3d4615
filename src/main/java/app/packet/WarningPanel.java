/*
 * Shows a titled message box whose message label is styled by a WarningLevel. The title text is
 * fixed. Callers set the message, which is read as HTML, through getMessageLabel, and can call
 * setLevel again later to restyle it.
 */
package app.packet;

import app.layout.CompactVerticalLayout;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class WarningPanel extends CompactVerticalLayout {

    private WarningLevel level;
    private Label messageLabel;
    private Label titleLabel;

    public WarningPanel() {
        this(WarningLevel.INFO);
    }

    public WarningPanel(final WarningLevel level) {
        this.level = level;
        setStyleName("hmq-warning-layout");
        setWidth(100F, Unit.PERCENTAGE);
        setMargin(true);
        buildLayout();
    }

    private void buildLayout() {

        messageLabel = new Label();
        // This call must come after the label is created, because setLevel styles messageLabel
        // directly.
        setLevel(level);
        messageLabel.setContentMode(ContentMode.HTML);

        titleLabel = new Label("License Warning");
        titleLabel.setStyleName("hmq-key");

        addComponent(titleLabel);
        addComponent(messageLabel);
    }

    public void setLevel(final WarningLevel level) {
        this.level = level;
        // setStyleName replaces the previous style, so switching levels leaves only the new one;
        // NORMAL falls through to the default branch.
        switch (level) {
            case GOOD:
                messageLabel.setStyleName("hmq-good-label");
                break;
            case INFO:
                messageLabel.setStyleName("hmq-info-label");
                break;
            case WARN:
                messageLabel.setStyleName("hmq-warning-label");
                break;
            case ERROR:
                messageLabel.setStyleName("hmq-error-label");
                break;
            default:
                messageLabel.setStyleName("hmq-normal-label");
                break;
        }
    }

    public Label getMessageLabel() {
        return messageLabel;
    }

    public WarningLevel getLevel() {
        return level;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

}
