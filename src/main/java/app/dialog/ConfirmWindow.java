/*
 * Builds a modal yes/no dialog on top of HelpWindow. It has a title bar with a question icon, the
 * message and a close button, then an empty content area that callers fill through
 * getContentLayout, then a bar with Cancel on the left and OK on the right. The constructor
 * creates every component before initLayout assembles them. OK gets no click handler here, so
 * callers attach the confirm action through getOkButton. Cancel and the close button are
 * CloseWindowButton instances bound to this window.
 */
package app.dialog;

import annotation.NotNull2;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.ui.buttons.CloseWindowButton;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class ConfirmWindow extends HelpWindow {
    private final VerticalLayout layout;
    private final Label iconLabel;
    private final Label messageLabel;
    private final Button closeButton;
    private final VerticalLayout contentLayout;
    private final Button okButton;
    private final static String OK_CAPTION = "OK";
    private final Button cancelButton;
    private final static String CANCEL_CAPTION = "Cancel";
    private final ConfirmButtonBar buttonBar;

    public ConfirmWindow(final UI ui, final String message) {
        super(ui);
        addStyleName("hmq-confirm-window");
        layout = new CompactVerticalLayout();
        iconLabel = new Label();
        messageLabel = new Label(message);
        // Receives this window, so the button is tied to the dialog it sits in.
        closeButton = new CloseWindowButton(this, true, null);
        contentLayout = new CompactVerticalLayout();
        okButton = new Button(OK_CAPTION);
        cancelButton = new CloseWindowButton(this, false, CANCEL_CAPTION);
        buttonBar = new ConfirmButtonBar(okButton, cancelButton);
        // Must come last: initLayout reads every field assigned above, and any it reached before
        // assignment would still be null.
        initLayout();
    }

    private void initLayout() {
        layout.setStyleName("hmq-popup-layout");
        layout.setSpacing(true);

        final HorizontalLayout titleBar = createTitleBar();

        contentLayout.setStyleName("hmq-popup-content");

        styleButtons();

        layout.addComponent(titleBar);
        layout.addComponent(contentLayout);
        layout.addComponent(buttonBar);

        // The window shows the assembled stack from top to bottom: title bar, content area, button
        // bar.
        setContent(layout);
    }

    @NotNull2
    private HorizontalLayout createTitleBar() {
        final HorizontalLayout titleBar = new CompactHorizontalLayout();
        titleBar.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        titleBar.setStyleName("hmq-popup-title");
        iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        messageLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, messageLabel, closeButton);
        return titleBar;
    }

    private void styleButtons() {
        okButton.addStyleName("hmq-content-button");
        okButton.addStyleName("hmq-confirm-yes");
        okButton.setIcon(FontAwesome.CHECK);
        // setStyleName replaces any style names the button already had, while OK's addStyleName
        // calls keep its existing ones.
        cancelButton.setStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);
    }

    public Label getIconLabel() {
        return iconLabel;
    }

    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Callers use this to attach the confirm action, since nothing in this class reacts to OK.
     */
    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ConfirmButtonBar getButtonBar() {
        return buttonBar;
    }

    public Label getMessageLabel() {
        return messageLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
