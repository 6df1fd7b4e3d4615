/*
 * Full-size horizontal bar that puts a cancel button at the left and an OK button at the right,
 * both vertically centred.
 */
package app.dialog;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

public class ConfirmButtonBar extends HorizontalLayout {

    public ConfirmButtonBar(final Button okButton, final Button cancelButton) {
        setStyleName("hmq-confirm-buttons");
        setSizeFull();

        // Cancel is added first so it takes the left slot; the alignments below only place each
        // button within its own slot.
        addComponents(cancelButton, okButton);
        setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
        setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
    }
}
