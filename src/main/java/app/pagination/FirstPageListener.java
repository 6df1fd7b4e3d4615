/*
 * Every click calls showPage with 1, the one-based number of the first page, whatever page is
 * shown now.
 */
package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the first page.
 */
public class FirstPageListener extends PageListener {

    public FirstPageListener(final Pagination pagination) {
        super(pagination);
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        showPage(1);
    }
}
