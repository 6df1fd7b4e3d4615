package trace;

import app.cluster.transport.ClusterCommunicationService;
import app.replication2.ReplicationService;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import files.FileListing;
import trace.recording.callback.TraceRecordingChunkCleanUpRequestCallback;
import trace.recording.callback.TraceRecordingChunkGetRequestCallback;
import trace.recording.callback.TraceRecordingListFilesRequestCallback;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;

/**
 * The trace recordings of every node, as the Control Center lists, reads and deletes them.
 */
@LazySingleton
public class TraceRecordings {

    private final ClusterCommunicationService communicationService;
    private final ReplicationService replicationService;

    @Inject
    public TraceRecordings(final ClusterCommunicationService communicationService, final ReplicationService replicationService) {
        this.communicationService = communicationService;
        this.replicationService = replicationService;
    }

    /**
     * @return the listing of each node of the cluster; a node that does not answer gives an empty
     * one.
     */
    public ListenableFuture<List<FileListing>> list() {
        final List<ListenableFuture<FileListing>> listings = new ArrayList<>();
        for (final String node : communicationService.getMemberNames()) {
            listings.add(communicationService.openQueue(new TraceListFilesRequest(TraceFolder.DIRECTORY, TraceFolder.PATTERN), node,
                    FileListing.class).transform(new TraceRecordingListFilesRequestCallback()));
        }
        return Futures.successfulAsList(listings);
    }

    /**
     * @return a part of the recording of the node, {@link TraceChunks#PART_SIZE} bytes or fewer at
     * its end; null if the node has no such recording or does not answer.
     */
    public ListenableFuture<byte[]> readPart(final String node, final String name, final int index) {
        return communicationService.openQueue(new TraceChunkGetRequest(name, index), node, byte[].class)
                .transform(new TraceRecordingChunkGetRequestCallback());
    }

    /**
     * Tells the node that the recording has been read.
     */
    public ListenableFuture<Boolean> cleanUp(final String node, final String name) {
        return communicationService.openQueue(new TraceChunkCleanUpRequest(name), node, Boolean.class)
                .transform(new TraceRecordingChunkCleanUpRequestCallback());
    }

    /**
     * Deletes the recording of that name on every node.
     */
    public ListenableFuture<Void> delete(final String name) {
        return replicationService.replicate(name);
    }
}
