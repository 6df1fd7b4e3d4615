package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the page before the current one.
 */
public class PrevPageListener extends PageListener {

    public PrevPageListener(final Pagination pagination) {
        super(pagination);
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // the current page is zero-based
        if (pagination.getCurrentPage() > 0) {
            showPage(pagination.getCurrentPage());
        }
    }
}
