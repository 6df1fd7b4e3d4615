package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the page after the current one.
 */
public class NextPageListener extends PageListener {

    public NextPageListener(final Pagination pagination) {
        super(pagination);
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // the current page is zero-based
        if (pagination.getCurrentPage() + 1 < pagination.getPageCount()) {
            showPage(pagination.getCurrentPage() + 2);
        }
    }
}
