/*
 * Refreshes the client-list snapshot when the button is clicked. First it checks free space in the
 * temporary data folder. If space is short, it shows a warning and stops. Otherwise it writes an
 * audit entry, hides the content and shows the loading header and progress. If no client table
 * exists yet, it delegates to the view's refreshSnapshot. If one exists, it reloads the pagination
 * asynchronously on the given executor. On success it resets sorting and filters and shows the
 * table. On failure it hides the table. Both outcomes restore the layout under the session lock
 * and push to the browser.
 */
package controlcenter.listener.client;

import app.packet.ClientGrid;
import app.packet.Pagination;

import app.clients.ui.ClientsView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import annotation.Nullable;
import annotation.NotNull;
import audit.AuditLog;
import app.controlcenter.UiUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotRefreshClickListener implements Button.ClickListener {

   private static final Logger LOG = LoggerFactory.getLogger(SnapshotRefreshClickListener.class);

   private final ClientsView clientsView;
   private final ListeningExecutorService executor;

   public SnapshotRefreshClickListener(final ClientsView clientsView,
                                       final ListeningExecutorService executor) {
      this.clientsView = clientsView;
      this.executor = executor;
   }

   @Override
   public void buttonClick(final Button.ClickEvent event) {

      // A failed space check returns before the audit entry and before any layout changes.
      if (!checkSpaceAndToggleLabel()) {
         return;
      }

      AuditLog.log(clientsView.getUI(), "Refreshed clients snapshot");

      clientsView.addHelpToRefreshInfo();
      clientsView.getContentLayout().setVisible(false);
      clientsView.createHeader().setVisible(true);
      clientsView.getLoadingProgress().setEnabled(true);

      final Label snapshotLabel = clientsView.getSnapshotLabel();

      final Pagination pagination = clientsView.getSessionPager();
      final ClientGrid clientTable = pagination.getClientTable();

      // With no table built yet, there is nothing to reload, so the view builds the snapshot
      // itself.
      if (clientTable == null) {
         clientsView.refreshSnapshot(false);
      } else {

         // The callbacks run on the executor, outside any request, so each one takes the session
         // lock itself before touching components.
         Futures.addCallback(pagination.reloadAsync(false),
                             new FutureCallback<Boolean>() {
                                @Override
                                public void onSuccess(@Nullable final Boolean result) {

                                   // The lock is taken only when a UI and session are present. The
                                   // finally block repeats the same check before unlocking.
                                   if (clientsView.getUI() != null && clientsView.getUI()
                                         .getSession() != null) {
                                      clientsView.getUI().getSession().lock();
                                   }
                                   try {
                                      applySnapshot(pagination, clientTable, snapshotLabel);
                                   } finally {
                                      if (clientsView.getUI() != null && clientsView.getUI()
                                            .getSession() != null) {
                                         clientsView.getUI().getSession().unlock();
                                      }
                                   }
                                }

                                @Override
                                public void onFailure(@NotNull final Throwable t) {
                                   // The table is hidden and the loading header and progress
                                   // indicator are removed, under the session lock as above.
                                   if (clientsView.getUI() != null && clientsView.getUI()
                                         .getSession() != null) {
                                      clientsView.getUI().getSession().lock();
                                   }
                                   try {
                                      clientTable.setVisible(false);
                                      clientsView.getLoadingProgress().setEnabled(false);
                                      clientsView.createHeader().setVisible(false);
                                      clientsView.getContentLayout().setVisible(true);
                                      if (clientsView.getUI() != null) {
                                         clientsView.getUI().push();
                                      }
                                   } finally {
                                      if (clientsView.getUI() != null && clientsView.getUI()
                                            .getSession() != null) {
                                         clientsView.getUI().getSession().unlock();
                                      }
                                   }
                                   LOG.error("Clients persistence snapshot refresh failed: ", t);
                                }
                             },
                             executor);
      }
   }

   /**
    * Must be called with the session lock held. It sorts ascending by "Client ID", clears the
    * filters with a fresh empty map, refreshes and updates the pager, and then swaps the loading
    * view back for the table.
    */
   private void applySnapshot(Pagination pagination, ClientGrid clientTable, Label snapshotLabel) {
      pagination.setSortDirection(SortDirection.ASCENDING);
      pagination.setSortField("Client ID");
      pagination.applyFilters(new HashMap<>());
      pagination.refreshClients(true);
      pagination.updatePagination(false);

      // The page-size dropdown is hidden below 10 items: 7 hides it, while 10 or 12 show it.
      if (pagination.getTotalItems() < 10) {
         pagination.getPerPageDropdown().setVisible(false);
      } else {
         pagination.getPerPageDropdown().setVisible(true);
      }

      // The label is rendered with an HTML font tag around the elapsed time since the pagination's
      // last update.
      snapshotLabel.setValue("Snapshot of all available MQTT sessions <font>" + UiUtils.formatTimeAgo(
            pagination.getLastUpdated()) + "</font> " + "ago.");
      clientsView.showSnapshotLayout();
      clientsView.getLoadingProgress().setEnabled(false);
      clientsView.createHeader().setVisible(false);
      clientsView.getContentLayout().setVisible(true);
      clientTable.setVisible(true);
      if (clientsView.getUI() != null) {
         clientsView.getUI().push();
      }
   }

   /**
    * Returns false and shows the warning when space is short, or removes the warning and returns
    * true. An index of -1 means the warning is not in the layout yet, so repeated failed clicks
    * add it only once. When a table exists, the warning goes at position 1 with the plain style.
    * Otherwise it is appended with the centered style.
    */
   private boolean checkSpaceAndToggleLabel() {
      final Label spaceWarning = clientsView.getDiskSpaceWarning();

      if (!hasEnoughDiskSpace(clientsView.getTempDataFolder(), clientsView.getMinDiskSpace())) {
         if (clientsView.getContentLayout().getComponentIndex(spaceWarning) == -1) {
            if (clientsView.getSessionPager() != null &&
                clientsView.getSessionPager().getClientTable() != null) {
               spaceWarning.setStyleName("hmq-warning-label");
               clientsView.getContentLayout().addComponent(spaceWarning, 1);
            } else {
               spaceWarning.setStyleName("hmq-warning-label-centered");
               clientsView.getContentLayout().addComponent(spaceWarning);
            }
         }
         return false;
      } else {
         clientsView.showSnapshotLayout();
         clientsView.getContentLayout().removeComponent(spaceWarning);
      }
      return true;
   }

   /**
    * The comparison is strict, so 500 bytes usable against 500 needed counts as not enough. If the
    * folder names no partition, getUsableSpace returns 0, so any positive requirement fails.
    */
   private boolean hasEnoughDiskSpace(final File folder, final long bytesNeeded) {
      // The locale's number format adds digit grouping and is used only for the log messages.
      final NumberFormat format = NumberFormat.getNumberInstance();
      final long availableSpace = folder.getUsableSpace();
      final long totalSpace = folder.getTotalSpace();
      if (availableSpace > bytesNeeded) {
         // The guard skips the number formatting when trace logging is off.
         if (LOG.isTraceEnabled()) {
            LOG.trace("Available disc space: {} Byte --- Needed: {} Byte;", format.format(availableSpace), format
                  .format(bytesNeeded));
         }
         return true;
      } else {
         LOG.warn("Not enough disk space available to create temporary persistence for Brokerline " +
                  "Control Center client list. Available: {} Byte --- Needed: {} Byte --- Total: {} Byte", format
                        .format(availableSpace), format.format(bytesNeeded), format.format(totalSpace));
         return false;
      }
   }
}
