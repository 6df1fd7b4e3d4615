package app.pagination;

import app.packet.Pagination;

import com.vaadin.ui.Button;

/**
 * Shows the page of one of the sliding numbered buttons. The button keeps its position, and its
 * caption tells the page it stands for at the moment.
 */
public class CompactPageListener extends PageListener {

    private final int position;

    public CompactPageListener(final int position, final Pagination pagination) {
        super(pagination);
        this.position = position;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        showPage(Integer.parseInt(pagination.getPageButtons().get(position).getCaption()));
    }
}
