/*
 * Provides a question-mark button that opens a help window. The window is built once in the
 * constructor, with a caption row holding an icon, the title and a close button, then a content
 * area and a bottom OK button. Each click centers that same window, adds it to the UI and brings
 * it to the front. Callers fill the content area through addTextLines, addStyledLines or
 * getContentLayout, and lines added later show up the next time the window opens.
 */
package app.packet;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import annotation.NotNull2;

import app.dialog.HelpWindow;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.ui.buttons.CloseWindowButton;

import java.util.Map;

public class HelpButton extends com.vaadin.ui.Button {

    private final Window popup;
    private final VerticalLayout popupLayout;
    private final VerticalLayout contentLayout;
    private final String title;
    private final UI ui;

    public HelpButton(final String title, final UI ui) {
        super(FontAwesome.QUESTION_CIRCLE);
        this.ui = ui;
        setStyleName("hmq-help-icon");
        this.title = title;
        // The title, the UI and both layouts must be set before createPopup, which reads all of
        // them.
        this.popupLayout = new CompactVerticalLayout();
        this.contentLayout = new CompactVerticalLayout();
        this.popup = createPopup();

        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(final ClickEvent event) {
                popup.center();
                ui.addWindow(popup);
                popup.bringToFront();
            }
        });
    }

    @NotNull2
    private Window createPopup() {

        final var popup = new HelpWindow(ui);

        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        final var captionLayout = new CompactHorizontalLayout();
        captionLayout.setWidth(100, Unit.PERCENTAGE);
        captionLayout.setStyleName("hmq-popup-title");
        captionLayout.setSpacing(false);
        captionLayout.setMargin(false);

        final var icon = new Label();
        icon.setIcon(FontAwesome.QUESTION_CIRCLE);
        icon.setStyleName("hmq-clients-help-head");

        final var text = new Label("Help: " + title);
        text.setStyleName("hmq-clients-help-head");

        // The same window gets two close buttons: one in the caption row and one placed at the
        // bottom right.
        final var titleClose = new CloseWindowButton(popup, true, "OK");
        final var close = new CloseWindowButton(popup, false, "OK");
        captionLayout.addComponents(icon, text, titleClose);

        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(false);
        contentLayout.setStyleName("hmq-popup-content");

        popupLayout.addComponents(captionLayout, contentLayout, close);
        popupLayout.setComponentAlignment(close, Alignment.BOTTOM_RIGHT);

        popup.setContent(popupLayout);
        return popup;
    }

    public void addTextLines(final String... lines) {
        for (final String line : lines) {
            // Each line is rendered as HTML, so any markup in it is interpreted rather than shown
            // as text.
            final Label textLabel = new Label(line, ContentMode.HTML);
            textLabel.setStyleName("hmq-clients-help-text");
            contentLayout.addComponent(textLabel);
        }
    }

    public void addStyledLines(final Map<String, String> lines) {
        // Labels follow the map's key iteration order. Each value is an extra style name: an empty
        // value adds none, and values must not be null.
        for (final String line : lines.keySet()) {
            final var style = lines.get(line);
            final var textLabel = new Label(line, ContentMode.HTML);
            textLabel.setStyleName("hmq-clients-help-text");
            if (!style.isEmpty()) {
                textLabel.addStyleName(style);
            }
            contentLayout.addComponent(textLabel);
        }
    }

    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @VisibleForTesting
    Window getPopup() {
        return popup;
    }

}
