/*
 * Shows one trace recording of one node. enter parses the node and the name from the URL, and
 * mayOpen refuses the page unless both are present and the user has full control access. fill
 * builds the title, the buttons and a read-only text area, then loads part 0 without blocking and
 * shows it. Download reads every part when the browser fetches the file. Delete asks for
 * confirmation, removes the recording by name and returns to the list, and results from the
 * background executor reach the page only through ui.access.
 */
package app.connections;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.dialog.ConfirmWindow;
import app.executor.BackgroundExecutor;
import app.layout.CompactHorizontalLayout;
import app.packet.HeaderBar;
import app.view.FrameView;
import audit.AuditLog;
import controlcenter.auth.PermissionChecks;
import trace.TraceChunks;
import trace.TraceRecordings;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * One trace recording, reached from the Trace Recordings page. Its URL parameter is the node and
 * the recording's name, base64url-encoded: {@code TraceDetails/node1/bmFtZQ}. The page shows the
 * recording's first part, downloads it whole and deletes it on every node.
 */
public class TraceDetailsView extends FrameView {

    private static final Logger log = LoggerFactory.getLogger(TraceDetailsView.class);

    public static final String VIEW_NAME = "TraceDetails";
    /**
     * The longest readAll waits for any one part; a slower part ends the download with an
     * exception.
     */
    private static final long READ_TIMEOUT_SECONDS = 30;

    @NotNull2
    private final ListeningExecutorService executor;
    @NotNull2
    private final TraceRecordings recordings;
    /**
     * Set by enter from the URL; null when the URL has no slash, an empty node or a name that is
     * not valid base64url.
     */
    @Nullable2
    private String node;
    @Nullable2
    private String name;

    @Inject
    TraceDetailsView(@NotNull2 final HeaderBar headerBar,
                     @NotNull2 final ContentLoader contentLoader,
                     @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                     @NotNull2 final ControlCenterService2 controlCenterService,
                     @NotNull2 final TraceRecordings recordings) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Trace Recording");
        this.executor = executor;
        this.recordings = recordings;
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        final String parameters = event.getParameters();
        // The last slash splits node from name, so a node containing slashes stays whole:
        // "a/b/bmFtZQ" gives node "a/b". The encoded name never contains a slash.
        final int slash = parameters.lastIndexOf('/');
        try {
            // slash > 0 also rejects an empty node: both "/bmFtZQ" and a parameter without any
            // slash leave node and name null.
            node = slash > 0 ? parameters.substring(0, slash) : null;
            name = slash > 0 ? new String(BaseEncoding.base64Url().decode(parameters.substring(slash + 1)), StandardCharsets.UTF_8) : null;
        } catch (final IllegalArgumentException e) {
            name = null;
        }
        super.enter(event);
    }

    /**
     * Also refused without a node and a recording.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        // Full control access is required, and a URL without a node or with a missing or empty
        // name is refused.
        return PermissionChecks.hasFullControlAccess(controlCenterService, username) && node != null && name != null && !name.isEmpty();
    }

    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        final UI ui = getUI();
        // Copied into locals because node and name are fields that a later enter overwrites. The
        // download stream, the delete dialog and the read callback all run later and must still
        // refer to this recording.
        final String recordingNode = node;
        final String recordingName = name;
        final Label title = new Label(recordingName + " on " + recordingNode);
        title.setStyleName("hmq-info-heading");
        final Label status = new Label("Loading the recording ...");
        final TextArea text = new TextArea();
        text.setWidth(900, Unit.PIXELS);
        text.setRows(25);
        text.setReadOnly(true);
        // Hidden until the first part arrives, so a failed read or an unknown name shows only the
        // status.
        text.setVisible(false);

        final Button download = new Button("Download", FontAwesome.DOWNLOAD);
        download.setStyleName("hmq-content-button");
        // The stream factory runs when the browser fetches the download, not now. Each download is
        // audited and reads every part afresh through readAll, blocking that request until all
        // parts are read.
        final StreamResource resource = new StreamResource(() -> {
            AuditLog.log(ui, "Downloaded trace recording {} of node {}", recordingName, recordingNode);
            return new ByteArrayInputStream(readAll(recordingNode, recordingName));
        }, recordingName);
        // A cache time of 0 keeps the browser from reusing an earlier download, so each click
        // reads the recording as it is now.
        resource.setCacheTime(0);
        new FileDownloader(resource).extend(download);

        final Button delete = new Button("Delete", FontAwesome.TRASH_O);
        delete.setStyleName("hmq-content-button");
        delete.addClickListener(click -> confirmDelete(ui, recordingName, status));

        final HorizontalLayout actions = new CompactHorizontalLayout();
        actions.setSpacing(true);
        actions.addComponents(download, delete);
        content.addComponents(title, actions, status, text);

        // Only part 0 is loaded for display; the status tells whether more may follow.
        Futures.addCallback(recordings.readPart(recordingNode, recordingName, 0), new FutureCallback<byte[]>() {
            @Override
            public void onSuccess(final byte[] part) {
                // cleanUp is called once the read has finished, here and in the finally block of
                // readAll.
                recordings.cleanUp(recordingNode, recordingName);
                ui.access(() -> {
                    // A null part means the node has no recording of that name.
                    if (part == null) {
                        status.setValue("Node " + recordingNode + " has no recording of this name.");
                        return;
                    }
                    // A part shorter than PART_SIZE is the whole recording. A part of exactly
                    // PART_SIZE bytes may be followed by more, so it is labelled as the first
                    // bytes only.
                    status.setValue(part.length < TraceChunks.PART_SIZE ? part.length + " bytes"
                            : "The first " + part.length + " bytes; download the recording to read it whole.");
                    // Read-only is lifted just for the programmatic setValue and set again, so the
                    // user cannot edit the text.
                    text.setReadOnly(false);
                    // The bytes are shown as UTF-8; a part that ends inside a multi-byte character
                    // shows a replacement character at its end.
                    text.setValue(new String(part, StandardCharsets.UTF_8));
                    text.setReadOnly(true);
                    text.setVisible(true);
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                log.debug("Trace recording {} of node {} could not be read.", recordingName, recordingNode, t);
                ui.access(() -> status.setValue("The recording could not be read. Please reload the page to try again."));
            }
        }, executor);
    }

    /**
     * Reads the recording part by part until a part is shorter than a whole one.
     */
    private byte[] readAll(final String recordingNode, final String recordingName) {
        // Parts 0, 1, 2, … are read one after another, each waited for up to READ_TIMEOUT_SECONDS.
        // A recording of exactly two whole parts therefore needs a third read to end.
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            for (int index = 0; ; index++) {
                final byte[] part = recordings.readPart(recordingNode, recordingName, index).get(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // A null part ends the loop with what has been gathered so far; at index 0 that is
                // an empty array.
                if (part == null) {
                    break;
                }
                all.write(part);
                if (part.length < TraceChunks.PART_SIZE) {
                    break;
                }
            }
        } catch (final Exception e) {
            // Any failure (a timeout, an interrupt or a failed future) becomes an
            // IllegalStateException, so readAll either returns every part or throws, never a
            // partial array.
            log.warn("Trace recording {} of node {} could not be read whole.", recordingName, recordingNode, e);
            throw new IllegalStateException("Trace recording " + recordingName + " of node " + recordingNode + " could not be read whole.", e);
        } finally {
            // cleanUp runs in every case, after success as after failure.
            recordings.cleanUp(recordingNode, recordingName);
        }
        return all.toByteArray();
    }

    /**
     * Only the OK button of the dialog deletes. The deletion goes by name alone, so
     * recordings.delete removes that name on every node, not only on the node in the URL. On
     * success the page navigates back to the recordings list; on failure it stays and the status
     * says so.
     */
    private void confirmDelete(final UI ui, final String recordingName, final Label status) {
        final ConfirmWindow confirmWindow = new ConfirmWindow(ui, "Delete Trace Recording?");
        confirmWindow.getContentLayout().addComponent(new Label("The recording " + recordingName + " is deleted on every node."));
        final Button okButton = confirmWindow.getOkButton();
        okButton.setCaption("Delete");
        okButton.setIcon(FontAwesome.TRASH_O);
        okButton.addClickListener(click -> {
            // The audit entry is written when the user confirms, before the outcome of the
            // deletion is known.
            AuditLog.log(ui, "Deleted trace recording {}", recordingName);
            confirmWindow.close();
            Futures.addCallback(recordings.delete(recordingName), new FutureCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    // Navigation happens inside ui.access because the callback runs on the
                    // background executor.
                    ui.access(() -> ui.getNavigator().navigateTo(ConnectionsView.VIEW_NAME));
                }

                @Override
                public void onFailure(final Throwable t) {
                    log.debug("Trace recording {} could not be deleted on every node.", recordingName, t);
                    ui.access(() -> status.setValue("The recording could not be deleted on every node."));
                }
            }, executor);
        });
        confirmWindow.show();
    }
}
