/*
 * Lists the trace recordings of all nodes in a grid, one row per file per node, with a link to
 * each file's detail page. fill builds a refresh button, a status label and the grid, then calls
 * load. load asks TraceRecordings for the listings without blocking. Its callback turns each
 * node's file map into Recording rows, sorts them and hands them to the grid inside ui.access.
 * Only users with full control access may open the page.
 */
package app.connections;

import annotation.NotNull2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.view.FrameView;
import controlcenter.auth.PermissionChecks;
import files.FileListing;
import trace.TraceRecordings;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

/**
 * The Trace Recordings page: the recordings in the trace folder of every node, each linked to its
 * page.
 */
public class ConnectionsView extends FrameView {

    private static final Logger log = LoggerFactory.getLogger(ConnectionsView.class);

    public static final Resource MENU_ICON = FontAwesome.VIDEO_CAMERA;
    /**
     * Also the page TraceDetailsView navigates back to once a recording is deleted.
     */
    public static final String VIEW_NAME = "TraceRecordings";

    /**
     * The background executor, also handed to the frame; the listing callbacks run on it, not on a
     * UI request thread.
     */
    @NotNull2
    private final ListeningExecutorService executor;
    @NotNull2
    private final TraceRecordings recordings;

    @Inject
    ConnectionsView(@NotNull2 final HeaderBar headerBar,
                    @NotNull2 final ContentLoader contentLoader,
                    @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                    @NotNull2 final ControlCenterService2 controlCenterService,
                    @NotNull2 final TraceRecordings recordings) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Trace Recordings");
        this.executor = executor;
        this.recordings = recordings;
    }

    /**
     * Only users with full control access may open the page.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return PermissionChecks.hasFullControlAccess(controlCenterService, username);
    }

    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        // The UI is kept so the callbacks, which run on the background executor, can apply their
        // changes through ui.access.
        final UI ui = getUI();
        final Label status = new Label("Loading the trace recordings of the nodes ...");
        final Grid<Recording> grid = new Grid<>();
        grid.setId("trace-recordings");
        grid.setWidth(900, Unit.PIXELS);
        // The link column needs one component per row; link builds the URL of the detail page.
        grid.addComponentColumn(ConnectionsView::link).setCaption("Recording");
        grid.addColumn(Recording::getNode).setCaption("Node");
        // Sizes show in readable units, e.g. 2048 bytes as "2 KB".
        grid.addColumn(recording -> FileUtils.byteCountToDisplaySize(recording.getSize())).setCaption("Size");
        final Button refresh = new Button("Refresh", FontAwesome.REFRESH);
        refresh.setStyleName("hmq-content-button");
        // Each click starts a new listing with the same grid and label. Nothing cancels an earlier
        // listing, so whichever finishes last sets the rows.
        refresh.addClickListener(click -> load(ui, grid, status));
        content.addComponents(refresh, status, grid);
        // The first listing starts as soon as the page is built.
        load(ui, grid, status);
    }

    /**
     * recordings.list yields one FileListing per node, and the callback makes a Recording row from
     * each file entry. The grid and the label change only inside ui.access, because the callback
     * runs on the background executor and UI changes need the session lock.
     */
    private void load(final UI ui, final Grid<Recording> grid, final Label status) {
        Futures.addCallback(recordings.list(), new FutureCallback<List<FileListing>>() {
            @Override
            public void onSuccess(final List<FileListing> listings) {
                final List<Recording> rows = new ArrayList<>();
                for (final FileListing listing : listings) {
                    // a node that left while it was asked is missing
                    if (listing != null) {
                        listing.getFiles().forEach((name, size) -> rows.add(new Recording(listing.getNode(), name, size)));
                    }
                }
                // Sorted by name first, then by node, so a recording held by several nodes shows
                // as adjacent rows; e.g. (b, n1), (a, n2), (a, n1) sort to (a, n1), (a, n2), (b,
                // n1).
                rows.sort(Comparator.comparing(Recording::getName).thenComparing(Recording::getNode));
                ui.access(() -> {
                    grid.setItems(rows);
                    status.setValue(rows.isEmpty() ? "No node has a trace recording." : rows.size() + " trace recording(s)");
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                // A failure only changes the status; the grid keeps its last rows.
                log.debug("The trace recordings could not be listed.", t);
                ui.access(() -> status.setValue("The trace recordings could not be listed. Please refresh to try again."));
            }
        }, executor);
    }

    /**
     * Builds a fragment link of the form #!TraceDetails/<node>/<name in base64url>. The name is
     * encoded from its UTF-8 bytes so slashes or other characters in it cannot break the path. The
     * base64url alphabet has no slash, so TraceDetailsView can split the path on the last slash.
     */
    private static Link link(final Recording recording) {
        return new Link(recording.getName(), new ExternalResource("#!" + TraceDetailsView.VIEW_NAME + "/" + recording.getNode() + "/"
                + BaseEncoding.base64Url().encode(recording.getName().getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * One recording of one node.
     */
    static class Recording {

        /**
         * One grid row: the node that holds the file, the file's name and its size in bytes, taken
         * from that node's FileListing.
         */
        private final String node;
        private final String name;
        private final long size;

        Recording(final String node, final String name, final long size) {
            this.node = node;
            this.name = name;
            this.size = size;
        }

        String getNode() {
            return node;
        }

        String getName() {
            return name;
        }

        long getSize() {
            return size;
        }
    }
}
