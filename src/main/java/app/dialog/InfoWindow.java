/*
 * Builds a modal message dialog on top of HelpWindow, laid out like ConfirmWindow but with a
 * single bottom button. It has an info-icon title bar holding the message and a close button, then
 * an empty content area that callers fill through getContentLayout, then a right-aligned button
 * captioned OK. That button is a CloseWindowButton stored in cancelButton, so there is no separate
 * confirm action to wire. All fields are assigned before initLayout builds the component tree.
 */
package app.dialog;

import annotation.NotNull2;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.ui.buttons.CloseWindowButton;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class InfoWindow extends HelpWindow{
    private final static String OK_CAPTION = "OK";
    @NotNull2
    private final VerticalLayout layout;
    @NotNull2
    private final Label iconLabel;
    @NotNull2
    private final Label messageLabel;
    @NotNull2
    private final Button closeButton;
    @NotNull2
    private final VerticalLayout contentLayout;
    @NotNull2
    private final Button cancelButton;
    @NotNull2
    private final HorizontalLayout buttonBar;

    public InfoWindow(@NotNull2 final UI ui, @NotNull2 final String message) {
        super(ui);
        addStyleName("hmq-confirm-window");
        layout = new CompactVerticalLayout();
        iconLabel = new Label();
        messageLabel = new Label(message);
        closeButton = new CloseWindowButton(this, true, null);
        contentLayout = new CompactVerticalLayout();
        // The only bottom button is a CloseWindowButton bound to this window, like ConfirmWindow's
        // Cancel, but captioned with OK_CAPTION.
        cancelButton = new CloseWindowButton(this, false, OK_CAPTION);
        // Unlike ConfirmWindow this is a plain HorizontalLayout; initLayout gives it the same bar
        // style and places the button by hand.
        buttonBar = new HorizontalLayout();
        // Must follow every assignment above, because initLayout reads each of these fields.
        initLayout();
    }

    private void initLayout() {
        layout.setStyleName("hmq-popup-layout");
        layout.setSpacing(true);

        final HorizontalLayout titleBar = createTitleBar();

        contentLayout.setStyleName("hmq-popup-content");

        buttonBar.setStyleName("hmq-confirm-buttons");
        buttonBar.setSizeFull();
        buttonBar.addComponents(cancelButton);
        // Right alignment puts the single button where ConfirmWindow places OK.
        buttonBar.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);

        styleButtons();

        layout.addComponent(titleBar);
        layout.addComponent(contentLayout);
        layout.addComponent(buttonBar);

        setContent(layout);
    }

    @NotNull2
    private HorizontalLayout createTitleBar() {
        final HorizontalLayout titleBar = new CompactHorizontalLayout();
        titleBar.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        titleBar.setStyleName("hmq-popup-title");
        iconLabel.setIcon(FontAwesome.INFO_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        messageLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, messageLabel, closeButton);
        return titleBar;
    }

    private void styleButtons() {
        cancelButton.setStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        // Uses the check icon to fit the OK caption, even though the button carries the confirm-no
        // style class.
        cancelButton.setIcon(FontAwesome.CHECK);
    }

    @NotNull2
    public Label getIconLabel() {
        return iconLabel;
    }

    @NotNull2
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @NotNull2
    public Button getCancelButton() {
        return cancelButton;
    }

    @NotNull2
    public Label getMessageLabel() {
        return messageLabel;
    }

    @NotNull2
    public Button getCloseButton() {
        return closeButton;
    }

    @NotNull2
    public HorizontalLayout getButtonBar() {
        return buttonBar;
    }
}
