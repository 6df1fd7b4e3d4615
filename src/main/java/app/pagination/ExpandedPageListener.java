package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the page of a numbered button when there is one button for each page.
 */
public class ExpandedPageListener extends PageListener {

    private final int page;

    public ExpandedPageListener(final int page, final Pagination pagination) {
        super(pagination);
        this.page = page;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        showPage(page);
    }
}
