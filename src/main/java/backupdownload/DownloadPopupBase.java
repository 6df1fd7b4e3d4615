/*
 * Builds the shared popup content for backup downloads (filename, size, status and progress
 * components) and updates it from backup progress events. Events are matched by the id in
 * backupId, which starts as an empty string and is set by the subclass for each download.
 * onBackupStarted records the total and the download size and fills in the details, and
 * onBackupProgress turns the remaining byte count into a fraction for the bar and the percent
 * label. Updates made from event threads take the Vaadin session lock and then push the UI.
 */
package backupdownload;

import progress.BackupProgressListener;

import annotation.NotNull2;

import app.layout.CompactHorizontalLayout;

import app.layout.CompactVerticalLayout;

import app.value.IndexedEntry;

import app.value.TimedEntry;

import app.controlcenter.UiUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReference;

public class DownloadPopupBase implements BackupProgressListener
{

    @NotNull2
    protected final UI ui;

    @NotNull2
    protected final HorizontalLayout progressRow;
    @NotNull2
    protected final VerticalLayout contentLayout;
    @NotNull2
    protected final HorizontalLayout statusRow;

    @NotNull2
    protected final Label statusLabel;
    @NotNull2
    protected final Label statusDetailLabel;

    /**
     * Holds the current download's id; it is empty until a subclass sets it, and it is shared by
     * reference with listeners that read it at click time.
     */
    protected final AtomicReference<String> backupId;

    @VisibleForTesting
    @NotNull2
    protected final Label filenameLabel;
    @VisibleForTesting
    @NotNull2
    final ProgressBar progressBar;
    @NotNull2
    private final HorizontalLayout detailsRow;
    @NotNull2
    private final Label requestingLabel;
    @NotNull2
    private final NumberFormat percentFormat;
    @NotNull2
    protected final Label percentLabel;
    @NotNull2
    protected final Label sizeLabel;
    /**
     * Minimum gap between changes of the animated dots in the status label.
     */
    private final long updateIntervalMillis;
    protected String filename;
    /**
     * Total byte count from onBackupStarted. Zero means no start event with a size has been seen,
     * and progress events are then ignored, which also avoids a division by zero.
     */
    private int totalBytes;
    /**
     * Reported download size, shown formatted in the size label.
     */
    private long downloadSize;
    /**
     * Time of the last dots change; it starts at construction and is reset when a backup starts.
     */
    private long lastUpdateMillis;


    public DownloadPopupBase(@NotNull2 final UI ui)
    {
        this.backupId = new AtomicReference<>("");
        this.ui = ui;
        this.filename = "";
        this.updateIntervalMillis = 500;
        this.lastUpdateMillis = System.currentTimeMillis();
        this.totalBytes = 0;
        this.downloadSize = 0;
        this.progressRow = new CompactHorizontalLayout();
        this.percentFormat = NumberFormat.getInstance();
        this.progressBar = new ProgressBar();
        this.percentLabel = new Label("<b>0%</b>", ContentMode.HTML);
        this.filenameLabel = new Label("Filename<br/>", ContentMode.HTML);
        this.sizeLabel = new Label("Download size<br/><b>calculating...</b>", ContentMode.HTML);
        this.contentLayout = new CompactVerticalLayout();
        this.detailsRow = new CompactHorizontalLayout();
        this.requestingLabel = new Label("Requesting Backup File...", ContentMode.HTML);
        this.statusRow = new CompactHorizontalLayout();
        this.statusLabel = new Label("preparing...", ContentMode.HTML);
        this.statusDetailLabel = new Label("", ContentMode.HTML);

        initLayout();

    }

    private void initLayout()
    {
        // Percentages are shown as whole numbers; for example, a progress of 0.756 is shown as
        // "76%".
        percentFormat.setMaximumFractionDigits(0);
        progressRow.setSizeFull();
        contentLayout.setSizeFull();
        detailsRow.setSizeFull();
        statusRow.setSizeFull();

        progressBar.setStyleName("hmq-trace-zip-progress");
        statusRow.setStyleName("hmq-trace-download-popup-info");
        statusLabel.setStyleName("hmq-trace-download-popup-info-key");
        statusDetailLabel.setStyleName("hmq-trace-download-popup-info-value");


        // Only detailsRow goes into contentLayout here; progressRow and statusRow are left for the
        // subclass to place in its window.
        progressRow.addComponents(progressBar, percentLabel);
        detailsRow.addComponents(filenameLabel, sizeLabel);
        statusRow.addComponents(statusLabel, statusDetailLabel);

        contentLayout.addComponents(detailsRow);

        // The expand ratios split each row's width: 93/7 for bar and percent, 70/30 for filename
        // and size, and 25/75 for status key and value.
        progressRow.setExpandRatio(progressBar, 0.93f);
        progressRow.setExpandRatio(percentLabel, 0.07f);

        detailsRow.setExpandRatio(filenameLabel, 0.7f);
        detailsRow.setExpandRatio(sizeLabel, 0.3f);

        statusRow.setExpandRatio(statusLabel, 0.25f);
        statusRow.setExpandRatio(statusDetailLabel, 0.75f);

        progressBar.setIndeterminate(false);

    }

    /**
     * Puts the labels and the bar back into their initial pending state before a new download;
     * prepareDownload calls it while holding the session lock.
     */
    public void reset()
    {
        percentLabel.setValue("<b>0%</b>");
        percentLabel.setVisible(true);
        requestingLabel.setValue("Requesting Backup File...");

        statusLabel.setValue("preparing...");
        statusLabel.removeStyleName("hmq-error-label");
        statusDetailLabel.setValue("Do not close this popup. Copying files may take some time.");

        updateDetails(false);
    }

    @Override
    @Subscribe
    public void onBackupStarted(@NotNull2 final TimedEntry event)
    {

        final String eventBackupId = event.getLabel();
        if (!backupId.get().equals(eventBackupId))
        {
            return;
        }
        // The count is the total bytes, and the timestamp field carries the download size.
        this.totalBytes = event.getCount();
        this.downloadSize = event.getTimestamp();

        // Both values are stored before this check, so a start event with a zero value leaves the
        // UI unchanged; with totalBytes at zero, later progress events are ignored too.
        if (totalBytes == 0 || downloadSize == 0)
        {
            return;
        }

        //update progress in ui
        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {

                statusLabel.setValue("preparing...");
                statusDetailLabel.setValue("");

                updateDetails(true);
                ui.push();
            }
            finally
            {
                session.unlock();
            }
        }
        // Resetting the timer delays the first dots change by one update interval after the start.
        lastUpdateMillis = System.currentTimeMillis();
    }

    @Override
    @Subscribe
    public void onBackupProgress(@NotNull2 final IndexedEntry event)
    {
        final String eventBackupId = event.getLabel();
        if (!backupId.get().equals(eventBackupId))
        {
            return;
        }

        if (totalBytes == 0)
        {
            return;
        }
        // The index is read as the bytes still remaining: with totalBytes 1000 and index 250, 750
        // bytes are copied and progress is 0.75, shown as 75%.
        final long diffBytes = event.getIndex();
        final long numCopied = totalBytes - diffBytes;

        final float progress = (float) numCopied / totalBytes;

        //update progress in ui
        final VaadinSession session = ui.getSession();
        if (session != null)
        {
            session.lock();
            try
            {

                updateProgress(progress);
                ui.push();
            }
            finally
            {
                session.unlock();
            }
        }

    }


    /**
     * Resets the bar to zero with the requesting style; when details are known it shows the
     * filename and the size formatted by UiUtils, and otherwise it shows placeholders.
     */
    private void updateDetails(final boolean detailsKnown)
    {
        progressBar.setVisible(true);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.removeStyleName("hmq-backup-prepared-successful");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");
        progressBar.setValue(0f);

        if (detailsKnown)
        {
            filenameLabel.setValue("Filename<br/><b>" + filename + "</b>");
            sizeLabel.setValue("Download size<br/><b>" + UiUtils.formatBytes(downloadSize) + "</b>");
        }
        else
        {
            filenameLabel.setValue("Filename<br/>... ");
            sizeLabel.setValue("Download size<br/>... ");
        }
    }

    private void updateProgress(final float progress)
    {
        progressBar.setValue(progress);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");

        // The dots change at most once per interval of 500 ms, while the bar and the percent
        // update on every event.
        if (lastUpdateMillis + updateIntervalMillis < System.currentTimeMillis())
        {
            final String value = statusLabel.getValue();
            // Cycles the trailing dots: "preparing." becomes "preparing..", that becomes
            // "preparing...", and anything else, including "preparing...", goes back to
            // "preparing.".
            if (value.endsWith("g."))
            {
                statusLabel.setValue("preparing..");
            }
            else if (value.endsWith("g.."))
            {
                statusLabel.setValue("preparing...");
            }
            else
            {
                statusLabel.setValue("preparing.");
            }

            lastUpdateMillis = System.currentTimeMillis();
        }
        percentLabel.setValue("<b>" + percentFormat.format(progress * 100f) + "%</b>");
    }

}
