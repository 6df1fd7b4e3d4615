/*
 * Reads the page count at click time and passes it to showPage, so the button follows the page
 * count as it is at that moment.
 */
package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the last page.
 */
public class LastPageListener extends PageListener {

    public LastPageListener(final Pagination pagination) {
        super(pagination);
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        showPage(pagination.getPageCount());
    }
}
