/*
 * Drives a popup that prepares a backup archive when a button is clicked and then hands the file
 * to the browser. A click assigns a fresh random id to the shared backupId, builds and wires the
 * popup, and submits PrepareBackupTask to the executor. That task asks BackupDownloader to prepare
 * the backup and, on a non-null path, turns the save button into a file downloader. Failure and
 * cancel events from the event bus are matched against the current id, so events for other backups
 * are ignored. UI changes from background threads are made under the Vaadin session lock and
 * followed by a push, and the aborted flag is shared with DownloadPreparationCallback.
 */
package backupdownload;

import app.event.CountingEventBus;

import app.value.PairEntry;

import app.controlcenter.DynamicFileDownloader;

import app.controlcenter.UiUtils;

import app.dialog.ConfirmWindow;

import annotation.NotNull2;

import annotation.Nullable2;

import ui.admin.backup.BackupFile;

import app.value.TextValue;

import backup.BackupDownloader;

import audit.AuditLog;

import callback.DownloadPreparationCallback;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadBackupListener extends DownloadPopupBase implements Button.ClickListener
{

    private static final Logger log = LoggerFactory.getLogger(DownloadBackupListener.class);

    @NotNull2
    private final BackupFile backupConfig;
    @NotNull2
    private final ListeningExecutorService executor;
    @NotNull2
    private final BackupDownloader backupService;

    @NotNull2
    private final CountingEventBus eventBus;
    /**
     * Shared with DownloadPreparationCallback; it is set when the prepared path is null, when the
     * session is gone, or when the popup is closed while preparation is still running.
     */
    private final AtomicBoolean aborted;
    /**
     * Makes onDownloadFailed act only once: only the first matching failure event after each
     * prepareDownload is shown and cleaned up, and prepareDownload resets it to false.
     */
    private final AtomicBoolean downloadStarted;

    @VisibleForTesting
    ConfirmWindow popup;
    @VisibleForTesting
    Window.CloseListener closeListener;
    @VisibleForTesting
    Button saveButton;
    @VisibleForTesting
    Button cancelButton;
    /**
     * Completed by PrepareBackupTask when preparation ends, with null on success or with the
     * failure as its exception; onPopupClosed uses isDone to tell whether preparation is still
     * running.
     */
    @VisibleForTesting
    SettableFuture<Void> preparationFuture;
    private HorizontalLayout buttonLayout;
    /**
     * Assigned by PrepareBackupTask on an executor thread, and cancelled with interruption by
     * onPopupClosed.
     */
    private ListenableFuture<String> backupFuture;


    public DownloadBackupListener(@NotNull2 final BackupFile backupConfig,
                                  @NotNull2 final UI ui, @NotNull2 final BackupDownloader backupService,
                                  @NotNull2 final ListeningExecutorService executor, @NotNull2 final CountingEventBus eventBus)
    {
        super(ui);
        // The backup path becomes the name shown in the filename label once the backup has
        // started.
        this.filename = backupConfig.getPath();

        this.backupConfig = backupConfig;
        this.backupService = backupService;
        this.executor = executor;
        this.eventBus = eventBus;
        this.aborted = new AtomicBoolean();
        this.downloadStarted = new AtomicBoolean();
    }

    @Subscribe
    public void onDownloadFailed(@NotNull2 final PairEntry event)
    {
        // The label carries the backup id, getFirst the message and getSecond an optional node id
        // used for the failure link.
        final String id = event.getLabel();
        if (!backupId.get().equals(id))
        {
            return;
        }
        // compareAndSet flips the flag only once, so a second failure event for the same id
        // returns here instead of repeating the failure display and cleanup.
        if (!downloadStarted.compareAndSet(false, true))
        {
            return;
        }
        showFailure(event.getFirst(), event.getSecond());
        // The failure path passes true to both calls, as DownloadClickListener does;
        // showDownloadReady passes false instead.
        backupService.finishBackup(id, true);
        backupService.cleanupBackup(id, true);
    }

    @Subscribe
    public void onDownloadCancelled(@NotNull2 final TextValue event)
    {
        // DownloadClickListener posts a TextValue with this id when the user cancels or closes,
        // and the downloader's onFinish posts one after a save completes, so both paths end by
        // closing the popup here.
        final String id = event.getText();
        if (!backupId.get().equals(id))
        {
            return;
        }

        aborted.set(false);
        // A null session means there is no attached UI, so the window is left as it is.
        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {
                ui.removeWindow(popup);
                popup.close();
            }
            finally
            {
                session.unlock();
            }
        }
    }

    @Override
    public void buttonClick(@NotNull2 final Button.ClickEvent event)
    {
        // A new random id per click keeps events from an earlier preparation from matching this
        // one.
        backupId.set(UUID.randomUUID().toString());
        popup = new ConfirmWindow(ui, "Prepare Backup Download");
        // initPopup must run before prepareDownload, which uses the buttons and the button bar
        // that initPopup assigns.
        initPopup();
        prepareDownload(event.getButton());

    }

    private void prepareDownload(@NotNull2 final Button button)
    {

        downloadStarted.set(false);
        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {

                // The triggering button stays disabled until DownloadPreparationCallback or the
                // catch block below re-enables it; with a null session nothing is disabled or
                // shown.
                button.setEnabled(false);

                // Returning here leaves the button disabled; the finally block still unlocks the
                // session.
                if (popup.isAttached())
                {
                    return;
                }

                reset();

                // Restores the order that showFailure swaps: save on the right, cancel on the
                // left.
                buttonLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
                buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);

                saveButton.setVisible(true);
                // Save stays disabled until showDownloadReady attaches the downloader.
                saveButton.setEnabled(false);
                cancelButton.setCaption("Cancel");

                ui.addWindow(popup);
                popup.addStyleName("hmq-trace-download-popup-loading");

                if (popup.isAttached())
                {
                    popup.center();
                    popup.bringToFront();
                }
                // The future is created before the task is submitted, so the task and the callback
                // below share the same instance.
                preparationFuture = SettableFuture.create();
                executor.submit(new PrepareBackupTask(preparationFuture));


                // The callback runs on the executor once preparationFuture completes, and it
                // receives the id and filename as they are at this moment.
                Futures.addCallback(preparationFuture, new DownloadPreparationCallback(button, popup, aborted, backupService,
                        eventBus, ui, backupId.get(), filename), executor);

            }
            catch (final Exception e)
            {
                // On any error the button is re-enabled so the user can try again, and the loading
                // style is dropped.
                log.warn("Preparing download popup failed: ", e);
                button.setEnabled(true);
                popup.removeStyleName("hmq-trace-download-popup-loading");
                ui.push();
            }
            finally
            {
                session.unlock();
            }
        }
    }

    private void showFailure(@NotNull2 final String msg, @Nullable2 final String nodeId)
    {

        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {

                statusLabel.setValue("<b>Download Failed</b><br/>");
                statusLabel.addStyleName("hmq-error-label");
                // With a node id, the detail becomes an HTML link to that node's dashboard; for
                // example, message "Disk full" and node n1 give "Disk full on node: " followed by
                // a link to #!Dashboard/n1 labelled n1.
                if (nodeId != null)
                {
                    statusDetailLabel.setValue(msg + " on node: " +
                            "<a target='_blank' href='#!Dashboard/" + nodeId + "'>" + nodeId + "</a>");
                }
                else
                {
                    statusDetailLabel.setValue(msg);
                }

                progressBar.setVisible(false);
                percentLabel.setVisible(false);

                // Cancel moves to the right and save is hidden, which leaves a single Close
                // button.
                buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
                buttonLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_LEFT);

                saveButton.setVisible(false);

                cancelButton.setCaption("Close");

                ui.push();
            }
            finally
            {
                session.unlock();
            }
        }
    }

    private void initPopup()
    {

        // One listener instance serves both the window's close button and the cancel button, and
        // it reads backupId at click time through the shared reference.
        final DownloadClickListener clickListener = new DownloadClickListener(backupId, eventBus, backupService);

        popup.getCloseButton().addClickListener(clickListener);
        popup.getIconLabel().setIcon(FontAwesome.DOWNLOAD);

        cancelButton = popup.getCancelButton();
        cancelButton.setCaption("Cancel");
        cancelButton.addClickListener(clickListener);

        saveButton = popup.getOkButton();
        saveButton.setCaption("Save");
        saveButton.setIcon(FontAwesome.DOWNLOAD);
        saveButton.setEnabled(false);

        buttonLayout = popup.getButtonBar();

        // contentLayout, statusRow and progressRow come from DownloadPopupBase, and the order in
        // which they are added is their vertical order in the popup.
        final VerticalLayout layout = popup.getContentLayout();
        layout.addComponent(contentLayout);
        layout.addComponent(statusRow);
        layout.addComponent(progressRow);

        popup.addStyleName("hmq-trace-download-popup");

        closeListener = this::onPopupClosed;
        popup.addCloseListener(closeListener);
    }


    private void onPopupClosed(final Window.CloseEvent closeEvent)
    {
        // Only a close while preparation is still pending cancels the backup; a close after
        // completion just resets the bar.
        if (preparationFuture != null && !preparationFuture.isDone())
        {
            //cancel the running backup
            backupService.cancelBackup(backupId.get());
            if (backupFuture != null)
            {
                // Passing true allows the running preparation to be interrupted.
                backupFuture.cancel(true);
            }
            aborted.set(true);
        }

        progressBar.setValue(0f);
    }

    /**
     * Runs on the executor, where it starts backup preparation and completes the given future when
     * preparation ends.
     */
    private class PrepareBackupTask implements Runnable
    {

        @NotNull2
        private final SettableFuture<Void> future;

        PrepareBackupTask(@NotNull2 final SettableFuture<Void> future)
        {
            this.future = future;
        }


        @Override
        public void run()
        {
            try
            {
                UiUtils.executeScript(ui, "return false;");

                aborted.set(false);
                // The aborted flag is cleared before the request, so a flag left over from an
                // earlier run on this listener does not carry into this one.
                backupFuture = backupService.prepareBackup(backupConfig, backupId.get());


                // directExecutor runs the callback on whichever thread completes backupFuture,
                // which is why showDownloadReady takes the session lock itself.
                Futures.addCallback(backupFuture, new FutureCallback<String>()
                {

                    // A null path is treated as an aborted preparation. In both branches the
                    // future completes with null, so failure reaches DownloadPreparationCallback
                    // only through onFailure. On success the future is set after showDownloadReady
                    // returns, so the callback runs only after save is wired.
                    public void handleResult(@Nullable2 final String result)
                    {
                        if (result == null)
                        {
                            aborted.set(true);
                            future.set(null);
                        }
                        else
                        {
                            showDownloadReady(result);
                            future.set(null);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull2 final Throwable t)
                    {
                        future.setException(t);
                    }

                    @Override
                    public void onSuccess(@Nullable2 final String result)
                    {
                        handleResult(result);
                    }
                }, MoreExecutors.directExecutor());

                UiUtils.pushUi(ui);
            }
            catch (final Exception e)
            {
                // Errors thrown while starting preparation complete the future exceptionally, the
                // same way a failed backupFuture does.
                log.error("Creating backup download failed", e);
                future.setException(e);
            }
        }

        private void showDownloadReady(@NotNull2 final String filePath)
        {
            // The backup is marked finished with the false flag before any UI work, even when the
            // session turns out to be gone.
            backupService.finishBackup(backupId.get(), false);

            final VaadinSession session = ui.getSession();
            // Without a session there is no UI to update, so the run is marked aborted and returns
            // before the try, leaving nothing to unlock.
            if (session != null)
            {
                session.lock();
            }
            else
            {
                aborted.set(true);
                return;
            }
            try
            {

                progressBar.setValue(1f);
                percentLabel.setValue("100%");
                progressBar.removeStyleName("hmq-trace-zip-in-progress");
                progressBar.addStyleName("hmq-backup-prepared-successful");

                statusLabel.setValue("ready to download");
                cancelButton.setCaption("Close");

                // DynamicFileDownloader extends the save button, and the file path is handed to it
                // only in onStart, when a download begins.
                final DynamicFileDownloader downloader = new DynamicFileDownloader();
                downloader.extend(saveButton);


                // Each save click writes an audit entry with the backup path, alongside the
                // download itself.
                saveButton.addClickListener(new Button.ClickListener()
                {
                    @Override
                    public void buttonClick(final Button.ClickEvent event)
                    {

                        // Write an audit log msg
                        AuditLog.log(UI.getCurrent(), "Downloaded backup file " +
                                        "\"{}\"",
                                backupConfig.getPath());
                    }
                });


                downloader.setListener(new DynamicFileDownloader.DownloadListener()
                {
                    @Override
                    public void onStart()
                    {
                        // Save stays disabled while a download runs and is re-enabled in onFinish,
                        // so it cannot be clicked again until then.
                        saveButton.setEnabled(false);
                        downloader.setFilePath(filePath);
                    }

                    @Override
                    public void onFinish()
                    {
                        // Posting the id lets onDownloadCancelled close the popup once the file
                        // has been delivered.
                        eventBus.post(new TextValue(backupId.get()));
                        saveButton.setEnabled(true);
                    }
                });
                saveButton.setEnabled(true);
                ui.push();

            }
            finally
            {
                session.unlock();
            }

        }

    }

    /**
     * Handles cancel and close clicks: it marks the backup finished and cleaned up with the true
     * flag, then posts the id so that onDownloadCancelled closes the popup.
     */
    private static class DownloadClickListener implements Button.ClickListener
    {

        @NotNull2
        private final AtomicReference<String> backupId;
        @NotNull2
        private final CountingEventBus eventBus;
        @NotNull2
        private final BackupDownloader backupService;

        DownloadClickListener(@NotNull2 final AtomicReference<String> backupId,
                              @NotNull2 final CountingEventBus eventBus, @NotNull2 final BackupDownloader backupService)
        {
            this.backupId = backupId;
            this.backupService = backupService;
            this.eventBus = eventBus;
        }

        @Override
        public void buttonClick(@NotNull2 final Button.ClickEvent event)
        {
            backupService.finishBackup(backupId.get(), true);
            backupService.cleanupBackup(backupId.get(), true);
            eventBus.post(new TextValue(backupId.get()));
        }
    }
}
