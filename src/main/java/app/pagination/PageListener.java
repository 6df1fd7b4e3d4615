package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows one page of the client list when its button is clicked.
 */
abstract class PageListener implements Button.ClickListener {

    private static final String SELECTED = "selected";

    final Pagination pagination;

    PageListener(final Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * @param page the page to show, from 1 to the page count.
     */
    void showPage(final int page) {
        final int pageCount = pagination.getPageCount();
        pagination.setCurrentPage(page - 1);
        pagination.refreshClients(false);

        pagination.clearSelection();
        if (pagination.isExpandedPaging()) {
            pagination.selectPageButton(page);
        } else {
            // slides the numbered buttons around the page and selects it
            pagination.updateButtonsForPage(page);
        }
        if (page == 1) {
            pagination.getFirstButton().addStyleName(SELECTED);
        } else if (page == pageCount) {
            pagination.getLastButton().addStyleName(SELECTED);
        }
        pagination.updateNavButtons(page, pageCount);

        final int total = pagination.getTotalItems();
        pagination.updatePageInfo((page - 1) * pagination.getPageSize() + 1, Math.min(page * pagination.getPageSize(), total), total, page);
    }
}
