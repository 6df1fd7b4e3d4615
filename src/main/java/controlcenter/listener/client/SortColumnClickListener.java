/*
 * Sorts the pagination by the clicked header's caption. Clicking the current sort column flips its
 * direction, and clicking another column sorts it ascending. A click within 500 ms of the last
 * accepted click is ignored. The arrow icon on the clicked button shows the new direction, and the
 * clients are refreshed.
 */
package controlcenter.listener.client;

import app.packet.Pagination;

import com.vaadin.server.FontAwesome;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;

/**
 * A listener which handles clicks on table headers and does the table sorting.
 */
public class SortColumnClickListener implements Button.ClickListener {

   private static final int DEBOUNCE_MILLIS = 500;

   private long lastClickTime;
   private final Pagination pagination;
   private String sortField;

   /**
    * @param pagination the pagination which will be sorted
    */
   public SortColumnClickListener(final Pagination pagination) {
      // Starting at construction time means a click within the first 500 ms after the listener is
      // created is also dropped.
      this.lastClickTime = System.currentTimeMillis();
      this.pagination = pagination;
      this.sortField = pagination.getSortField();
   }

   @Override
   public void buttonClick(final Button.ClickEvent event) {

      if (System.currentTimeMillis() - lastClickTime < DEBOUNCE_MILLIS) {
         // Click was too quick after last one
         return;
      }
      // The timestamp is updated only for accepted clicks, so ignored clicks do not extend the
      // wait.
      lastClickTime = System.currentTimeMillis();

      final String caption = event.getButton().getCaption();

      final SortDirection sortDirection;

      // With "Client ID" sorted ascending, clicking "Client ID" gives descending, and clicking it
      // again gives ascending. A null caption takes the else branch and sets a null field,
      // ascending.
      if (caption != null && caption.equals(pagination.getSortField())) {
         if (pagination.getSortDirection() == SortDirection.ASCENDING) {
            sortDirection = SortDirection.DESCENDING;
         } else {
            sortDirection = SortDirection.ASCENDING;
         }
         sortField = pagination.getSortField();
      } else {
         sortField = caption;
         sortDirection = SortDirection.ASCENDING;
      }

      // Set the proper icon
      event.getButton()
            .setIcon(sortDirection == SortDirection.ASCENDING ? FontAwesome.ARROW_UP
                  : FontAwesome.ARROW_DOWN);

      pagination.setSortField(sortField);
      pagination.setSortDirection(sortDirection);
      // Field and direction are set before refreshing, so the reload uses the new order.
      pagination.refreshClients(true);
   }
}
