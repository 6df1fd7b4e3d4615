/*
 * Answers another node's request for a listing. It resolves the requested directory through
 * TraceFolder, keeps the regular files whose whole names match the request's pattern, and replies
 * with each name mapped to its length in bytes. The reply is stamped with this node's id and the
 * current time.
 */
package trace;

import annotation.NotNull2;
import app.request.RequestReceiver;
import com.google.common.collect.ImmutableMap;
import config.ClusterConfiguration;
import files.FileListing;
import files.ListingStatus;
import response.ResponseListener;

import javax.inject.Inject;
import java.io.File;
import java.util.regex.Pattern;

/**
 * Answers with the files of this node's directory whose names match the pattern.
 */
public class TraceListFilesHandler implements RequestReceiver<TraceListFilesRequest> {

    private final TraceFolder folder;
    private final String nodeId;

    @Inject
    public TraceListFilesHandler(final TraceFolder folder, final ClusterConfiguration clusterConfiguration) {
        this.folder = folder;
        this.nodeId = clusterConfiguration.getNodeId();
    }

    @Override
    public void receive(@NotNull2 final TraceListFilesRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final ImmutableMap.Builder<String, Long> files = ImmutableMap.builder();
        // TraceFolder gives null for a name that leads out of the data folder or to the folder
        // itself, and listFiles gives null for a path that is no readable directory; both cases
        // reply with an empty listing that still has the OK status.
        final File directory = folder.directory(request.getDirectory());
        final File[] found = directory == null ? null : directory.listFiles();
        if (found != null) {
            // matches() requires the whole file name to fit the pattern, so with "[^.].*" a name
            // such as ".tmp" is left out.
            final Pattern pattern = Pattern.compile(request.getPattern());
            for (final File file : found) {
                if (file.isFile() && pattern.matcher(file.getName()).matches()) {
                    files.put(file.getName(), file.length());
                }
            }
        }
        responseListener.respondOk(new FileListing(files.build(), nodeId, System.currentTimeMillis(), ListingStatus.OK));
    }
}
